package metrics;

/**
 * Transport metrics of a session buffer; also the pools' resetter, which leaves instances as they
 * are. The id tells which of the two roles an instance has.
 */
public final class HttpMetrics {

    public final int id;

    public HttpMetrics(int id) {
        this.id = id;
    }
}
