package pool;

import metrics.HttpMetrics;
import response.OperatorListResponse;

public abstract class PoolFactory {

    public static final HttpMetrics POOL = new HttpMetrics(14);

    /**
     * Every pool made here shares the single POOL metrics instance.
     */
    public static OperatorListResponse createPool(int poolSize, InstanceFactory factory) {
        return new OperatorListResponse(
                new androidx.core.util.SynchronizedPool(poolSize),
                factory, POOL);
    }

}
