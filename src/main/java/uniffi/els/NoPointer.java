package uniffi.els;

/**
 * Marker for building an object wrapper that owns no native object.
 */
public final class NoPointer {
    public static final NoPointer INSTANCE = new NoPointer();

    private NoPointer() {
    }
}
