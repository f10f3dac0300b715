package pool;

/**
 * Fixed-capacity object pool; acquire returns null rather than creating instances.
 */
public  interface Pool<T> {

    /**
     * Acquires an instance from the pool.
     * 从池中获取一个实例
     * @return An item or null if the pool is empty.
     */
    T acquire();

    /**
     * Releases an instance to the pool.
     * 释放一个实例到池
     * @param instance The instance to release.
     * @return True if the instance was put in the pool.
     * @throws IllegalStateException If the instance is already in the pool.
     */
    boolean release( T instance);
}
