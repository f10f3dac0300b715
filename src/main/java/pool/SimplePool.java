/*
 * Keeps up to a fixed number of released objects in an array used as a stack, so acquire returns
 * the most recently released one first, or null when empty.
 */
package pool;

public  class SimplePool<T> implements Pool<T>{


    private final Object[] items;

    private int size;

    public SimplePool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        items = new Object[maxPoolSize];
    }

    /**
     * 判断是否在pool里
     */
    private boolean containsItem(T instance) {
        for (int i = 0; i < size; i++) {
            if (items[i] == instance) {
                return true;
            }
        }
        return false;
    }

    @Override
    public T acquire() {
        if (size > 0) {
            final int lastPoolIndex = size - 1;
            T instance = (T) items[lastPoolIndex];
            items[lastPoolIndex] = null;
            size--;
            return instance;
        }
        return null;
    }

    @Override
    public boolean release(T instance) {
        // Compares by reference, so releasing the same object twice throws, while an equal but
        // distinct object is accepted.
        if (containsItem(instance)) {
            throw new IllegalStateException("Already in the pool!");
        }
        if (size < items.length) {
            items[size] = instance;
            size++;
            return true;
        }
        // Pool is full; the instance is not kept.
        return false;
    }
}
