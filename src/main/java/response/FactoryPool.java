/*
 * Hands out pooled instances, falling back to factory.create() when the SynchronizedPool's acquire
 * returns null, and returns instances to that pool on release, passing back the pool's boolean
 * result.
 */
package response;

import androidx.core.util.SynchronizedPool;

import metrics.HttpMetrics;
import pool.InstanceFactory;

/**
 * Pool that makes instances through its factory when none is free.
 */
public final class FactoryPool {

    public final SynchronizedPool pool;
    public final InstanceFactory factory;
    public final HttpMetrics resetter;

    public FactoryPool(SynchronizedPool pool, InstanceFactory factory, HttpMetrics resetter) {
        this.pool = pool;
        this.factory = factory;
        this.resetter = resetter;
    }

    public Object acquire() {
        Object instance = pool.acquire();
        return instance != null ? instance : factory.create();
    }

    public boolean release(Object instance) {
        return pool.release(instance);
    }
}
