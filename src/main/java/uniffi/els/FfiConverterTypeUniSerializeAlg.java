package uniffi.els;

import java.nio.ByteBuffer;

/**
 * UniSerializeAlg crosses the boundary as an i32: the 1-based position of the variant.
 */
public final class FfiConverterTypeUniSerializeAlg implements FfiConverterRustBuffer<UniSerializeAlg> {
    public static final FfiConverterTypeUniSerializeAlg INSTANCE = new FfiConverterTypeUniSerializeAlg();

    private FfiConverterTypeUniSerializeAlg() {
    }

    @Override
    public UniSerializeAlg read(ByteBuffer buf) {
        try {
            return UniSerializeAlg.values()[buf.getInt() - 1];
        } catch (IndexOutOfBoundsException error) {
            throw new RuntimeException("invalid enum value, something is very wrong!!", error);
        }
    }

    @Override
    public long allocationSize(UniSerializeAlg value) {
        return 4L;
    }

    @Override
    public void write(UniSerializeAlg value, ByteBuffer buf) {
        buf.putInt(value.ordinal() + 1);
    }
}
