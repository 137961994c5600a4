package uniffi.els;

/**
 * For calls that declare no error type: an error of the call's own type cannot happen.
 */
public final class UniffiNullRustCallStatusErrorHandler implements UniffiRustCallStatusErrorHandler<IllegalStateException> {
    public static final UniffiNullRustCallStatusErrorHandler INSTANCE = new UniffiNullRustCallStatusErrorHandler();

    private UniffiNullRustCallStatusErrorHandler() {
    }

    @Override
    public IllegalStateException lift(RustBuffer.ByValue error_buf) {
        RustBuffer.Companion.free$els_release(error_buf);
        return new IllegalStateException("Unexpected CALL_ERROR");
    }
}
