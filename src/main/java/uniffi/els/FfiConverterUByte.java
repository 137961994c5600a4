package uniffi.els;

/**
 * UByte crosses the boundary as the 8 bits of a Byte.
 */
public final class FfiConverterUByte {
    public static final FfiConverterUByte INSTANCE = new FfiConverterUByte();

    private FfiConverterUByte() {
    }

    public final byte lower_7apg3OU(byte value) {
        return value;
    }
}
