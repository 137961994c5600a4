package uniffi.els;

/**
 * An object that holds a native resource until destroy() is called.
 */
public interface Disposable {
    void destroy();
}
