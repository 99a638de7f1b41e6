/*
 * Holds a top-up's id, status id and status message, each starting empty so unset fields read as
 * empty strings.
 */
package app.topup;

public final class TopUpResult {
    public String topUpId;
    public String statusId;
    public String statusMessage;

    public TopUpResult() {
        this.topUpId = "";
        this.statusId = "";
        this.statusMessage = "";
    }
}
