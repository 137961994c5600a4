package uniffi.els;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class UniElsConnection$genMessageId$4 extends Lambda implements Function2 {
    public static final UniElsConnection$genMessageId$4 INSTANCE = new UniElsConnection$genMessageId$4();

    UniElsConnection$genMessageId$4() {
        super(2);
    }

    /**
     * Completion step for genMessageId. It returns the raw 32-bit result of the future handle as an
     * Integer and reports failure through status.
     */
    public final Integer invoke(long handle, UniffiRustCallStatus status) {
        Intrinsics.checkNotNullParameter(status, "status");
        return UniffiLib.Companion.getINSTANCE$els_release().ffi_els_rust_future_complete_u32(handle, status);
    }

    @Override // kotlin.jvm.functions.Function2
    public /* bridge */ /* synthetic */ Object invoke(Object obj, Object obj2) {
        return invoke(((Number) obj).longValue(), (UniffiRustCallStatus) obj2);
    }
}
