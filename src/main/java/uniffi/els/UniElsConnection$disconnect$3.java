package uniffi.els;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Poll step for disconnect. It hands the future handle, the continuation callback and its
 * callbackData to the void poll function.
 */
final class UniElsConnection$disconnect$3 extends Lambda implements Function3 {
    public static final UniElsConnection$disconnect$3 INSTANCE = new UniElsConnection$disconnect$3();

    UniElsConnection$disconnect$3() {
        super(3);
    }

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
