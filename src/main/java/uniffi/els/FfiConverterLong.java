/*
 * Passes a Long to the native side unchanged, as the same 64-bit value.
 */
package uniffi.els;

public final class FfiConverterLong {
    public static final FfiConverterLong INSTANCE = new FfiConverterLong();

    private FfiConverterLong() {
    }

    public final long lower(long value) {
        return value;
    }
}
