package uniffi.els;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class UniElsConnection$reportAppEvent$3 extends Lambda implements Function3 {
    public static final UniElsConnection$reportAppEvent$3 INSTANCE = new UniElsConnection$reportAppEvent$3();

    UniElsConnection$reportAppEvent$3() {
        super(3);
    }

    /**
     * Poll step for reportAppEvent. It passes the future handle, the continuation callback and its
     * callbackData to the void poll function.
     */
    public final void invoke(long handle, UniffiRustFutureContinuationCallback callback, long callbackData) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_poll_void(handle, callback, callbackData);
    }

    @Override // kotlin.jvm.functions.Function3
    public /* bridge */ /* synthetic */ Object invoke(Object obj, Object obj2, Object obj3) {
        invoke(((Number) obj).longValue(), (UniffiRustFutureContinuationCallback) obj2, ((Number) obj3).longValue());
        return Unit.INSTANCE;
    }
}
