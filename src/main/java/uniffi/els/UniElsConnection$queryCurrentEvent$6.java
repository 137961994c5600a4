/*
 * Lift step for queryCurrentEvent. It decodes the buffer left by the completed future into a
 * UniElsEvent through FfiConverterTypeUniElsEvent.
 */
package uniffi.els;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class UniElsConnection$queryCurrentEvent$6 extends Lambda implements Function1 {
    public static final UniElsConnection$queryCurrentEvent$6 INSTANCE = new UniElsConnection$queryCurrentEvent$6();

    UniElsConnection$queryCurrentEvent$6() {
        super(1);
    }

    public final UniElsEvent invoke(RustBuffer.ByValue it) {
        // A null buffer is rejected here, before lift runs.
        Intrinsics.checkNotNullParameter(it, "it");
        return FfiConverterTypeUniElsEvent.INSTANCE.lift(it);
    }

    @Override // kotlin.jvm.functions.Function1
    public /* bridge */ /* synthetic */ Object invoke(Object obj) {
        // The generic entry casts its argument to RustBuffer.ByValue and returns the decoded event
        // unchanged.
        return invoke((RustBuffer.ByValue) obj);
    }
}
