/*
 * Builds a FactoryPool backed by an androidx SynchronizedPool that holds up to poolSize instances.
 * Every pool built here shares the one static HttpMetrics instance.
 */
package pool;

import metrics.HttpMetrics;
import response.FactoryPool;

public abstract class PoolFactory {

    public static final HttpMetrics POOL = new HttpMetrics(14);

    public static FactoryPool createPool(int poolSize, InstanceFactory factory) {
        return new FactoryPool(
                new androidx.core.util.SynchronizedPool(poolSize),
                factory, POOL);
    }

}
