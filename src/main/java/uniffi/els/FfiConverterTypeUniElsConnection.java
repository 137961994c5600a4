package uniffi.els;

import com.sun.jna.Pointer;

/**
 * A connection crosses the boundary as the pointer to its native object.
 */
public final class FfiConverterTypeUniElsConnection {
    public static final FfiConverterTypeUniElsConnection INSTANCE = new FfiConverterTypeUniElsConnection();

    private FfiConverterTypeUniElsConnection() {
    }

    public final UniElsConnection lift(Pointer value) {
        return new UniElsConnection(value);
    }
}
