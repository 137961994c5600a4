package uniffi.els;

import com.sun.jna.Structure;

/**
 * Filled in by every native call: code 0 is success, 1 an error of the call's own type (carried in
 * error_buf), 2 an unexpected failure.
 */
@Structure.FieldOrder({"code", "error_buf"})
public class UniffiRustCallStatus extends Structure {
    public byte code;
    public RustBuffer.ByValue error_buf = new RustBuffer.ByValue();
}
