/*
 * Reads and writes the bytes in place in a RustBuffer's ByteBuffer, advancing its position.
 */
package uniffi.els;

import java.nio.ByteBuffer;

/**
 * Bytes cross the boundary after an i32 length.
 */
public final class FfiConverterByteArray implements FfiConverterRustBuffer<byte[]> {
    public static final FfiConverterByteArray INSTANCE = new FfiConverterByteArray();

    private FfiConverterByteArray() {
    }

    @Override
    public byte[] read(ByteBuffer buf) {
        // A negative length throws NegativeArraySizeException.
        byte[] bytes = new byte[buf.getInt()];
        buf.get(bytes);
        return bytes;
    }

    @Override
    public long allocationSize(byte[] value) {
        // The length prefix plus the bytes: a 10-byte array needs 14.
        return 4L + value.length;
    }

    @Override
    public void write(byte[] value, ByteBuffer buf) {
        buf.putInt(value.length);
        buf.put(value);
    }
}
