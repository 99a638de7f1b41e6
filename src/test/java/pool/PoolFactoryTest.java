package pool;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import response.OperatorListResponse;

public class PoolFactoryTest {
    @Test
    public void poolHandsOutAndTakesBackInstances() {
        OperatorListResponse pool = PoolFactory.createPool(1, StringBuilder::new);
        Object first = pool.acquire();
        pool.release(first);
        assertSame(first, pool.acquire());
        assertNotSame(first, pool.acquire());
    }
}
