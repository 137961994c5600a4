/*
 * Lift step for setUniMsgCallBack. It gets the Unit from the completed void future and converts
 * nothing, because registering the callback returns no value.
 */
package uniffi.els;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class UniElsConnection$setUniMsgCallBack$6 extends Lambda implements Function1 {
    public static final UniElsConnection$setUniMsgCallBack$6 INSTANCE = new UniElsConnection$setUniMsgCallBack$6();

    UniElsConnection$setUniMsgCallBack$6() {
        super(1);
    }

    public final void invoke(Unit it) {
        Intrinsics.checkNotNullParameter(it, "it");
    }

    @Override // kotlin.jvm.functions.Function1
    public /* bridge */ /* synthetic */ Object invoke(Object obj) {
        // The generic entry casts its argument to Unit and always returns Unit.INSTANCE.
        invoke((Unit) obj);
        return Unit.INSTANCE;
    }
}
