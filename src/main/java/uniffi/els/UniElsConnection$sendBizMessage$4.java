package uniffi.els;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class UniElsConnection$sendBizMessage$4 extends Lambda implements Function2 {
    public static final UniElsConnection$sendBizMessage$4 INSTANCE = new UniElsConnection$sendBizMessage$4();

    UniElsConnection$sendBizMessage$4() {
        super(2);
    }

    /**
     * Completion step for sendBizMessage. It returns the result buffer of the future handle by
     * value and writes any failure into status.
     */
    public final RustBuffer.ByValue invoke(long handle, UniffiRustCallStatus status) {
        Intrinsics.checkNotNullParameter(status, "status");
        return UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_complete_rust_buffer(handle, status);
    }

    @Override // kotlin.jvm.functions.Function2
    public /* bridge */ /* synthetic */ Object invoke(Object obj, Object obj2) {
        return invoke(((Number) obj).longValue(), (UniffiRustCallStatus) obj2);
    }
}
