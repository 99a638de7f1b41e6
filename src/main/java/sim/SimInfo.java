package sim;

/** One SIM: status 0 when absent, and its identifier (ICCID). */
public class SimInfo {
    public int status;
    public String identifier;

    public SimInfo(int status, String identifier) {
        this.status = status;
        this.identifier = identifier;
    }

    @Override
    public String toString() {
        return status + ":" + identifier;
    }
}
