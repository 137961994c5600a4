package uniffi.els;

/**
 * A Boolean crosses the boundary as a byte: 1 for true, 0 for false.
 */
public final class FfiConverterBoolean {
    public static final FfiConverterBoolean INSTANCE = new FfiConverterBoolean();

    private FfiConverterBoolean() {
    }

    public final byte lower(boolean value) {
        return value ? (byte) 1 : (byte) 0;
    }
}
