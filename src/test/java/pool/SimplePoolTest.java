/*
 * Unit tests of SimplePool through the Pool interface: released objects come back last in, first
 * out, an empty pool gives null, a full pool refuses with false, releasing an object already held
 * throws, and capacity 0 is rejected.
 */
package pool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimplePoolTest {
    @Test
    public void lastReleasedIsAcquiredFirst() {
        Pool<Object> pool = new SimplePool<>(2);
        Object first = new Object();
        Object second = new Object();
        assertNull(pool.acquire());
        assertTrue(pool.release(first));
        assertTrue(pool.release(second));
        // Second, released last, comes back first.
        assertSame(second, pool.acquire());
        assertSame(first, pool.acquire());
        assertNull(pool.acquire());
    }

    @Test
    public void fullPoolRefusesAndDoubleReleaseThrows() {
        Pool<Object> pool = new SimplePool<>(1);
        Object kept = new Object();
        assertTrue(pool.release(kept));
        // With capacity 1 the pool is full after one release.
        assertFalse(pool.release(new Object()));
        assertThrows(IllegalStateException.class, () -> pool.release(kept));
        assertThrows(IllegalArgumentException.class, () -> new SimplePool<>(0));
    }
}
