/*
 * Declares the native functions that JNA binds by name, and holds the loaded library and the
 * cleaner, each created on first use. Buffers are allocated and freed through the two rustbuffer
 * functions, and a connection is handled as a pointer with clone and free functions. Each
 * connection method returns a future handle at once. ElsKt.uniffiRustCallAsync drives that handle
 * with the poll, complete and free functions for its result kind: void, u32 or rust_buffer.
 */
package uniffi.els;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * The native els library, loaded by JNA as "uniffi_els" (from jna.library.path), or under the name
 * that the system property uniffi.component.els.libraryOverride gives.
 */
public interface UniffiLib extends Library {
    Companion Companion = new Companion();

    /**
     * Callers pass a fresh status and check it afterwards with ElsKt.uniffiCheckCallStatus, as
     * RustBuffer.Companion does.
     */
    RustBuffer.ByValue ffi_els_rustbuffer_alloc(long size, UniffiRustCallStatus uniffi_out_err);

    void ffi_els_rustbuffer_free(RustBuffer.ByValue buf, UniffiRustCallStatus uniffi_out_err);

    void uniffi_els_fn_init_callback_vtable_unieventcallback(FfiConverterTypeUniEventCallback.VTable vtable);

    void uniffi_els_fn_init_callback_vtable_unimsgcallback(FfiConverterTypeUniMsgCallback.VTable vtable);

    Pointer uniffi_els_fn_clone_unielsconnection(Pointer ptr, UniffiRustCallStatus uniffi_out_err);

    void uniffi_els_fn_free_unielsconnection(Pointer ptr, UniffiRustCallStatus uniffi_out_err);

    Pointer uniffi_els_fn_constructor_unielsconnection_build_connection(RustBuffer.ByValue host, long port, byte tls, RustBuffer.ByValue deviceId, RustBuffer.ByValue appVersion, RustBuffer.ByValue bundleId, RustBuffer.ByValue osVersion, RustBuffer.ByValue networkType, RustBuffer.ByValue appSecret, RustBuffer.ByValue brand, RustBuffer.ByValue model, int i, int i2, RustBuffer.ByValue wrapperVersion, UniffiRustCallStatus uniffi_out_err);

    /**
     * Methods take no status: errors surface only when the future is completed.
     */
    long uniffi_els_fn_method_unielsconnection_disconnect(Pointer ptr);

    long uniffi_els_fn_method_unielsconnection_gen_message_id(Pointer ptr);

    long uniffi_els_fn_method_unielsconnection_query_current_event(Pointer ptr);

    /**
     * An enum reaches this form through FfiConverterEnum's inherited lower, as a 4-byte buffer
     * holding its 1-based variant.
     */
    long uniffi_els_fn_method_unielsconnection_report_app_event(Pointer ptr, RustBuffer.ByValue eventType, int value);

    long uniffi_els_fn_method_unielsconnection_send_ack(Pointer ptr, byte b, int i, int i2);

    long uniffi_els_fn_method_unielsconnection_send_biz_message(Pointer ptr, byte b, RustBuffer.ByValue payload, RustBuffer.ByValue serializeAlg, RustBuffer.ByValue bizMode, int i, int i2, int i3);

    long uniffi_els_fn_method_unielsconnection_send_ping(Pointer ptr, int i, int i2);

    /**
     * The callback is the handle from FfiConverterTypeUniEventCallback.lower; the native side
     * calls back through the registered table.
     */
    long uniffi_els_fn_method_unielsconnection_set_uni_event_call_back(Pointer ptr, long callback);

    long uniffi_els_fn_method_unielsconnection_set_uni_msg_call_back(Pointer ptr, long callback);

    /**
     * callbackData comes back with the poll result, so ElsKt can find the waiting future.
     */
    void ffi_els_rust_future_poll_void(long handle, UniffiRustFutureContinuationCallback callback, long callbackData);

    void ffi_els_rust_future_complete_void(long handle, UniffiRustCallStatus uniffi_out_err);

    void ffi_els_rust_future_free_void(long handle);

    void ffi_els_rust_future_poll_u32(long handle, UniffiRustFutureContinuationCallback callback, long callbackData);

    int ffi_els_rust_future_complete_u32(long handle, UniffiRustCallStatus uniffi_out_err);

    void ffi_els_rust_future_free_u32(long handle);

    void ffi_els_rust_future_poll_rust_buffer(long handle, UniffiRustFutureContinuationCallback callback, long callbackData);

    RustBuffer.ByValue ffi_els_rust_future_complete_rust_buffer(long handle, UniffiRustCallStatus uniffi_out_err);

    void ffi_els_rust_future_free_rust_buffer(long handle);

    final class Companion {
        private Companion() {
        }

        /** Loaded on first use, with the callback tables registered. */
        public final UniffiLib getINSTANCE$els_release() {
            // The JVM initializes InstanceHolder once, on first access, so load() runs once even
            // under concurrent calls.
            return InstanceHolder.INSTANCE;
        }

        public final UniffiCleaner getCLEANER$els_release() {
            // The cleaner is kept in its own holder, so getting it does not load the library.
            return CleanerHolder.CLEANER;
        }
    }

    final class InstanceHolder {
        static final UniffiLib INSTANCE = load();

        private InstanceHolder() {
        }

        private static UniffiLib load() {
            String name = System.getProperty("uniffi.component.els.libraryOverride", "uniffi_els");
            UniffiLib lib = Native.load(name, UniffiLib.class);
            // The tables are registered before INSTANCE is published. A failure here fails class
            // initialization, and later accesses throw NoClassDefFoundError.
            FfiConverterTypeUniEventCallback.INSTANCE.register$els_release(lib);
            FfiConverterTypeUniMsgCallback.INSTANCE.register$els_release(lib);
            return lib;
        }
    }

    final class CleanerHolder {
        static final UniffiCleaner CLEANER = UniffiCleaner.Companion.create();

        private CleanerHolder() {
        }
    }
}
