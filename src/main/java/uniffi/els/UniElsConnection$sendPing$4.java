package uniffi.els;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class UniElsConnection$sendPing$4 extends Lambda implements Function2 {
    public static final UniElsConnection$sendPing$4 INSTANCE = new UniElsConnection$sendPing$4();

    UniElsConnection$sendPing$4() {
        super(2);
    }

    /**
     * Completion step for sendPing. It finishes the future handle and writes any failure into
     * status; a void call yields no value.
     */
    public final void invoke(long handle, UniffiRustCallStatus status) {
        Intrinsics.checkNotNullParameter(status, "status");
        UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_complete_void(handle, status);
    }

    @Override // kotlin.jvm.functions.Function2
    public /* bridge */ /* synthetic */ Object invoke(Object obj, Object obj2) {
        invoke(((Number) obj).longValue(), (UniffiRustCallStatus) obj2);
        return Unit.INSTANCE;
    }
}
