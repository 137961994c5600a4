package uniffi.els;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A converter for values that cross the boundary serialized in a RustBuffer (big-endian).
 */
interface FfiConverterRustBuffer<T> {
    T read(ByteBuffer buf);

    long allocationSize(T value);

    void write(T value, ByteBuffer buf);

    /** Reads the value and frees the buffer, which the native side handed over. */
    default T lift(RustBuffer.ByValue value) {
        try {
            ByteBuffer buf = value.asByteBuffer();
            T item = read(buf);
            if (buf.hasRemaining()) {
                throw new RuntimeException("junk remaining in buffer after lifting, something is very wrong!!");
            }
            return item;
        } finally {
            RustBuffer.Companion.free$els_release(value);
        }
    }

    /** Writes the value into a new native buffer, which the native side then owns. */
    default RustBuffer.ByValue lower(T value) {
        RustBuffer.ByValue rbuf = RustBuffer.Companion.alloc$els_release(allocationSize(value));
        ByteBuffer bbuf = rbuf.data.getByteBuffer(0, rbuf.capacity).order(ByteOrder.BIG_ENDIAN);
        write(value, bbuf);
        rbuf.len = bbuf.position();
        return rbuf;
    }
}
