package uniffi.els;

import java.nio.ByteBuffer;

/**
 * UniElsEvent crosses the boundary as an i32: the 1-based position of the variant.
 */
public final class FfiConverterTypeUniElsEvent implements FfiConverterRustBuffer<UniElsEvent> {
    public static final FfiConverterTypeUniElsEvent INSTANCE = new FfiConverterTypeUniElsEvent();

    private FfiConverterTypeUniElsEvent() {
    }

    @Override
    public UniElsEvent read(ByteBuffer buf) {
        try {
            return UniElsEvent.values()[buf.getInt() - 1];
        } catch (IndexOutOfBoundsException error) {
            throw new RuntimeException("invalid enum value, something is very wrong!!", error);
        }
    }

    @Override
    public long allocationSize(UniElsEvent value) {
        return 4L;
    }

    @Override
    public void write(UniElsEvent value, ByteBuffer buf) {
        buf.putInt(value.ordinal() + 1);
    }
}
