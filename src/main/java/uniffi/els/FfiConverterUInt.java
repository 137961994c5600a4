package uniffi.els;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import kotlin.UInt;

/**
 * UInt crosses the boundary as the 32 bits of an Int; unsigned values keep their bits.
 */
public final class FfiConverterUInt {
    public static final FfiConverterUInt INSTANCE = new FfiConverterUInt();
    /** UInt's box-impl: its name cannot be written in Java source, so it is looked up. */
    private static final MethodHandle BOX_IMPL;

    static {
        try {
            BOX_IMPL = MethodHandles.publicLookup().findStatic(
                    UInt.class, "box-impl", MethodType.methodType(UInt.class, int.class));
        } catch (ReflectiveOperationException error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    private FfiConverterUInt() {
    }

    public final int lift_OGnWXxg(int value) {
        return value;
    }

    public final int lower_WZ4Q5Ns(int value) {
        return value;
    }

    /** Boxes the bits as a kotlin.UInt, as Kotlin does for a UInt result. */
    public final UInt box_impl(int value) {
        try {
            return (UInt) BOX_IMPL.invokeExact(value);
        } catch (Throwable error) {
            throw new IllegalStateException(error);
        }
    }
}
