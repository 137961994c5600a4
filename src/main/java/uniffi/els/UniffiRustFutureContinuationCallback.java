package uniffi.els;

import com.sun.jna.Callback;

/**
 * Called by the native library when a polled future may have made progress: pollResult 0 means
 * ready, anything else means poll again.
 */
public interface UniffiRustFutureContinuationCallback extends Callback {
    void callback(long data, byte pollResult);
}
