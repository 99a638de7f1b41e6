package app.moneytransfer;

/**
 * The transfer being prepared: a country code, b transaction type, c account type, d account number,
 * e amount, f notification number.
 */
public class TransferDetails {
    public Object a = "";
    public Object b = "";
    public Object c = "";
    public Object d = "";
    public Object e = "";
    public Object f = "";
}
