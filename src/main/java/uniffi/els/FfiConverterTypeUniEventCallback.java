package uniffi.els;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * An event callback crosses the boundary as a handle. The native side calls it through the table
 * registered when the library loads, and frees the handle when it lets the callback go.
 */
public final class FfiConverterTypeUniEventCallback {
    public static final FfiConverterTypeUniEventCallback INSTANCE = new FfiConverterTypeUniEventCallback();
    private static final UniffiHandleMap<UniEventCallback> handleMap = new UniffiHandleMap<>();
    /** Kept for the life of the process: the native side holds a pointer to it. */
    private static final VTable vtable = new VTable();

    private FfiConverterTypeUniEventCallback() {
    }

    public final long lower(UniEventCallback value) {
        return handleMap.insert(value);
    }

    final void register$els_release(UniffiLib lib) {
        lib.uniffi_els_fn_init_callback_vtable_unieventcallback(vtable);
    }

    public interface UniffiCallbackInterfaceUniEventCallbackMethod0 extends Callback {
        void callback(long uniffiHandle, RustBuffer.ByValue event, Pointer uniffiOutReturn, UniffiRustCallStatus uniffiCallStatus);
    }

    public interface UniffiCallbackInterfaceFree extends Callback {
        void callback(long handle);
    }

    @Structure.FieldOrder({"onEvent", "uniffiFree"})
    public static final class VTable extends Structure {
        public UniffiCallbackInterfaceUniEventCallbackMethod0 onEvent = (uniffiHandle, event, uniffiOutReturn, uniffiCallStatus) ->
                handleMap.get(uniffiHandle).onEvent(FfiConverterTypeUniElsEvent.INSTANCE.lift(event));
        public UniffiCallbackInterfaceFree uniffiFree = handleMap::remove;
    }
}
