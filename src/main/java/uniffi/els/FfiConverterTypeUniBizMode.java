package uniffi.els;

import java.nio.ByteBuffer;

/**
 * UniBizMode crosses the boundary as an i32: the 1-based position of the variant.
 */
public final class FfiConverterTypeUniBizMode implements FfiConverterRustBuffer<UniBizMode> {
    public static final FfiConverterTypeUniBizMode INSTANCE = new FfiConverterTypeUniBizMode();

    private FfiConverterTypeUniBizMode() {
    }

    @Override
    public UniBizMode read(ByteBuffer buf) {
        try {
            return UniBizMode.values()[buf.getInt() - 1];
        } catch (IndexOutOfBoundsException error) {
            throw new RuntimeException("invalid enum value, something is very wrong!!", error);
        }
    }

    @Override
    public long allocationSize(UniBizMode value) {
        return 4L;
    }

    @Override
    public void write(UniBizMode value, ByteBuffer buf) {
        buf.putInt(value.ordinal() + 1);
    }
}
