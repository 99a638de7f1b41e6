/*
 * Holds the fields of a top-up amount reply; only kind is fixed, and the others are set after
 * construction.
 */
package amounts;

/** Top-up amount reply (524). */
public class TopUpAmountResponse {
    public final int kind;
    public String balanceStatus;
    public String statusMessage;
    public String orgCost;
    public String topUpAmount;
    public String systemCurrency;

    public TopUpAmountResponse(int kind) {
        this.kind = kind;
    }
}
