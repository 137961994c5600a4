/*
 * Wraps FfiConverterByteArray with a one-byte presence tag, using null for none.
 */
package uniffi.els;

import java.nio.ByteBuffer;

/**
 * Optional bytes: a 0 byte for none, else a 1 byte and the bytes.
 */
public final class FfiConverterOptionalByteArray implements FfiConverterRustBuffer<byte[]> {
    public static final FfiConverterOptionalByteArray INSTANCE = new FfiConverterOptionalByteArray();

    private FfiConverterOptionalByteArray() {
    }

    @Override
    public byte[] read(ByteBuffer buf) {
        // Any nonzero tag reads as present.
        return buf.get() == 0 ? null : FfiConverterByteArray.INSTANCE.read(buf);
    }

    @Override
    public long allocationSize(byte[] value) {
        // null takes 1 byte; a 3-byte array takes 1 + 4 + 3 = 8.
        return value == null ? 1L : 1L + FfiConverterByteArray.INSTANCE.allocationSize(value);
    }

    @Override
    public void write(byte[] value, ByteBuffer buf) {
        if (value == null) {
            buf.put((byte) 0);
            return;
        }
        // The tag goes first so that read sees it before the length.
        buf.put((byte) 1);
        FfiConverterByteArray.INSTANCE.write(value, buf);
    }
}
