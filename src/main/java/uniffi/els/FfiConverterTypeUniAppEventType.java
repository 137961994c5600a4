package uniffi.els;

import java.nio.ByteBuffer;

/**
 * UniAppEventType crosses the boundary as an i32: the 1-based position of the variant.
 */
public final class FfiConverterTypeUniAppEventType implements FfiConverterRustBuffer<UniAppEventType> {
    public static final FfiConverterTypeUniAppEventType INSTANCE = new FfiConverterTypeUniAppEventType();

    private FfiConverterTypeUniAppEventType() {
    }

    @Override
    public UniAppEventType read(ByteBuffer buf) {
        try {
            return UniAppEventType.values()[buf.getInt() - 1];
        } catch (IndexOutOfBoundsException error) {
            throw new RuntimeException("invalid enum value, something is very wrong!!", error);
        }
    }

    @Override
    public long allocationSize(UniAppEventType value) {
        return 4L;
    }

    @Override
    public void write(UniAppEventType value, ByteBuffer buf) {
        buf.putInt(value.ordinal() + 1);
    }
}
