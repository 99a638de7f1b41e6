/*
 * Keeps released instances in an array used as a stack: release pushes, and acquire pops the most
 * recent one, both under the instance lock.
 */
package androidx.core.util;

/**
 * Thread-safe pool holding up to a fixed number of released instances.
 */
public class SynchronizedPool {

    private final Object[] pool;

    private int size;

    public SynchronizedPool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        pool = new Object[maxPoolSize];
    }

    public synchronized Object acquire() {
        if (size == 0) {
            return null;
        }
        Object instance = pool[--size];
        // Clears the slot so the pool keeps no reference to an instance it has handed out.
        pool[size] = null;
        return instance;
    }

    /**
     * Rejects an instance already pooled, compared by identity, with IllegalStateException.
     * Returns false without storing when the pool is full.
     */
    public synchronized boolean release(Object instance) {
        for (int i = 0; i < size; i++) {
            if (pool[i] == instance) {
                throw new IllegalStateException("Already in the pool!");
            }
        }
        if (size == pool.length) {
            return false;
        }
        pool[size++] = instance;
        return true;
    }
}
