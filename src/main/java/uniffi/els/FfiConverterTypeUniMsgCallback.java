package uniffi.els;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * A message callback crosses the boundary as a handle. The native side calls it through the table
 * registered when the library loads, and frees the handle when it lets the callback go.
 */
public final class FfiConverterTypeUniMsgCallback {
    public static final FfiConverterTypeUniMsgCallback INSTANCE = new FfiConverterTypeUniMsgCallback();
    private static final UniffiHandleMap<UniMsgCallback> handleMap = new UniffiHandleMap<>();
    /** Kept for the life of the process: the native side holds a pointer to it. */
    private static final VTable vtable = new VTable();

    private FfiConverterTypeUniMsgCallback() {
    }

    public final long lower(UniMsgCallback value) {
        return handleMap.insert(value);
    }

    final void register$els_release(UniffiLib lib) {
        lib.uniffi_els_fn_init_callback_vtable_unimsgcallback(vtable);
    }

    public interface UniffiCallbackInterfaceUniMsgCallbackMethod0 extends Callback {
        void callback(long uniffiHandle, RustBuffer.ByValue message, Pointer uniffiOutReturn, UniffiRustCallStatus uniffiCallStatus);
    }

    @Structure.FieldOrder({"onMessage", "uniffiFree"})
    public static final class VTable extends Structure {
        public UniffiCallbackInterfaceUniMsgCallbackMethod0 onMessage = (uniffiHandle, message, uniffiOutReturn, uniffiCallStatus) ->
                handleMap.get(uniffiHandle).onMessage(FfiConverterByteArray.INSTANCE.lift(message));
        public FfiConverterTypeUniEventCallback.UniffiCallbackInterfaceFree uniffiFree = handleMap::remove;
    }
}
