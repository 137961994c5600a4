/*
 * Passes an Int to the native side unchanged, as the same 32-bit value.
 */
package uniffi.els;

public final class FfiConverterInt {
    public static final FfiConverterInt INSTANCE = new FfiConverterInt();

    private FfiConverterInt() {
    }

    public final int lower(int value) {
        return value;
    }
}
