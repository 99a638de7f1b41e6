package app.moneytransfer;

/** A transaction reply (1161) or one entry of a status reply (526). */
public class TransactionResponse {
    public String transactionId = "";
    public String statusId;
    public String statusMessage;
}
