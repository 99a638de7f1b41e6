package countries;

/** Top-up country list reply (522): session password and TopUpItem countries. */
public class CountryListResponse {
    public Object password;
    public Object countries;
}
