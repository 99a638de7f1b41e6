/*
 * Checks that a one-slot pool from PoolFactory.createPool hands a released instance back on the
 * next acquire.
 */
package pool;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import response.FactoryPool;

public class PoolFactoryTest {
    @Test
    public void poolHandsOutAndTakesBackInstances() {
        FactoryPool pool = PoolFactory.createPool(1, StringBuilder::new);
        Object first = pool.acquire();
        pool.release(first);
        assertSame(first, pool.acquire());
        // The reused instance is still out, so this acquire must yield another object.
        assertNotSame(first, pool.acquire());
    }
}
