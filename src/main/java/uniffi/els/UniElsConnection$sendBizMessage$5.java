package uniffi.els;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class UniElsConnection$sendBizMessage$5 extends Lambda implements Function1 {
    public static final UniElsConnection$sendBizMessage$5 INSTANCE = new UniElsConnection$sendBizMessage$5();

    UniElsConnection$sendBizMessage$5() {
        super(1);
    }

    /**
     * Free step for sendBizMessage. It releases the native future behind the handle through the
     * rust-buffer free function.
     */
    public final void invoke(long handle) {
        UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_free_rust_buffer(handle);
    }

    @Override // kotlin.jvm.functions.Function1
    public /* bridge */ /* synthetic */ Object invoke(Object obj) {
        invoke(((Number) obj).longValue());
        return Unit.INSTANCE;
    }
}
