package uniffi.els;

import java.nio.ByteBuffer;

/**
 * A connection call that failed: the connection could not be built, or is no longer connected.
 */
public class UniElsException extends Exception {
    public static final ErrorHandler ErrorHandler = new ErrorHandler();

    public UniElsException(String message) {
        super(message);
    }

    /** Reads the error buffer: an i32 variant, then the message. */
    public static final class ErrorHandler implements UniffiRustCallStatusErrorHandler<UniElsException> {
        private ErrorHandler() {
        }

        @Override
        public UniElsException lift(RustBuffer.ByValue error_buf) {
            try {
                ByteBuffer buf = error_buf.asByteBuffer();
                buf.getInt();
                return new UniElsException(FfiConverterString.INSTANCE.read(buf));
            } finally {
                RustBuffer.Companion.free$els_release(error_buf);
            }
        }
    }
}
