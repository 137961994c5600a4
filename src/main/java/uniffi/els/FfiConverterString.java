package uniffi.els;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A String crosses the boundary as its UTF-8 bytes: alone in a buffer when it is an argument or a
 * result, after an i32 length when it is part of a larger value.
 */
public final class FfiConverterString {
    public static final FfiConverterString INSTANCE = new FfiConverterString();

    private FfiConverterString() {
    }

    public final String lift(RustBuffer.ByValue value) {
        try {
            ByteBuffer buf = value.asByteBuffer();
            byte[] bytes = new byte[buf.remaining()];
            buf.get(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } finally {
            RustBuffer.Companion.free$els_release(value);
        }
    }

    public final RustBuffer.ByValue lower(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        RustBuffer.ByValue rbuf = RustBuffer.Companion.alloc$els_release(bytes.length);
        rbuf.data.getByteBuffer(0, rbuf.capacity).order(ByteOrder.BIG_ENDIAN).put(bytes);
        rbuf.len = bytes.length;
        return rbuf;
    }

    public final String read(ByteBuffer buf) {
        byte[] bytes = new byte[buf.getInt()];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
