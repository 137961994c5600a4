/*
 * Shared by the enum converters, each passing its values() array, so the wire number follows
 * declaration order.
 */
package uniffi.els;

import java.nio.ByteBuffer;

/**
 * An enum crosses the boundary as an i32: the 1-based position of its variant.
 */
abstract class FfiConverterEnum<E extends Enum<E>> implements FfiConverterRustBuffer<E> {
    private final E[] values;

    FfiConverterEnum(E[] values) {
        this.values = values;
    }

    @Override
    public E read(ByteBuffer buf) {
        try {
            // Wire 2 gives values[1]; 0, negatives, or numbers past the last variant go out of
            // bounds and are rethrown as RuntimeException.
            return values[buf.getInt() - 1];
        } catch (IndexOutOfBoundsException error) {
            throw new RuntimeException("invalid enum value, something is very wrong!!", error);
        }
    }

    @Override
    public long allocationSize(E value) {
        return 4L;
    }

    @Override
    public void write(E value, ByteBuffer buf) {
        buf.putInt(value.ordinal() + 1);
    }
}
