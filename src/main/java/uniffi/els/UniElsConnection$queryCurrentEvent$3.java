package uniffi.els;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class UniElsConnection$queryCurrentEvent$3 extends Lambda implements Function3 {
    public static final UniElsConnection$queryCurrentEvent$3 INSTANCE = new UniElsConnection$queryCurrentEvent$3();

    UniElsConnection$queryCurrentEvent$3() {
        super(3);
    }

    /**
     * Poll step for queryCurrentEvent. It passes the future handle, the continuation callback and
     * its callbackData to the rust-buffer poll function.
     */
    public final void invoke(long handle, UniffiRustFutureContinuationCallback callback, long callbackData) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_poll_rust_buffer(handle, callback, callbackData);
    }

    @Override // kotlin.jvm.functions.Function3
    public /* bridge */ /* synthetic */ Object invoke(Object obj, Object obj2, Object obj3) {
        invoke(((Number) obj).longValue(), (UniffiRustFutureContinuationCallback) obj2, ((Number) obj3).longValue());
        return Unit.INSTANCE;
    }
}
