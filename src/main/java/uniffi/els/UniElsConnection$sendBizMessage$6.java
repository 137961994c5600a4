/*
 * Lift step for sendBizMessage. It decodes the result buffer of the completed future through
 * FfiConverterOptionalByteArray and returns the byte array that converter yields.
 */
package uniffi.els;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class UniElsConnection$sendBizMessage$6 extends Lambda implements Function1 {
    public static final UniElsConnection$sendBizMessage$6 INSTANCE = new UniElsConnection$sendBizMessage$6();

    UniElsConnection$sendBizMessage$6() {
        super(1);
    }

    public final byte[] invoke(RustBuffer.ByValue it) {
        // Only the incoming buffer is null-checked; the array from lift is returned without any
        // further check.
        Intrinsics.checkNotNullParameter(it, "it");
        return FfiConverterOptionalByteArray.INSTANCE.lift(it);
    }

    @Override // kotlin.jvm.functions.Function1
    public /* bridge */ /* synthetic */ Object invoke(Object obj) {
        return invoke((RustBuffer.ByValue) obj);
    }
}
