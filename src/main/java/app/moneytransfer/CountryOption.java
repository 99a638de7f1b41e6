package app.moneytransfer;

/** A money-transfer country: its code and name. */
public class CountryOption {
    public int code;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
