package uniffi.els;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Java objects handed to the native side by number: the native side keeps the handle and calls
 * back with it, and frees it when done.
 */
final class UniffiHandleMap<T> {
    private final ConcurrentHashMap<Long, T> map = new ConcurrentHashMap<>();
    private final AtomicLong counter = new AtomicLong(1L);

    long insert(T value) {
        long handle = counter.getAndIncrement();
        map.put(handle, value);
        return handle;
    }

    T get(long handle) {
        T value = map.get(handle);
        if (value == null) {
            throw new IllegalStateException("UniffiHandleMap.get: Invalid handle");
        }
        return value;
    }

    void remove(long handle) {
        map.remove(handle);
    }
}
