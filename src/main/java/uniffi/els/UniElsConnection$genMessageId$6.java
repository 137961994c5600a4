/*
 * Lift step for genMessageId. It converts the raw 32-bit integer from the completed future into
 * the unsigned result through FfiConverterUInt.
 */
package uniffi.els;

import kotlin.UInt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class UniElsConnection$genMessageId$6 extends Lambda implements Function1 {
    public static final UniElsConnection$genMessageId$6 INSTANCE = new UniElsConnection$genMessageId$6();

    UniElsConnection$genMessageId$6() {
        super(1);
    }

    public final int invoke_OGnWXxg(int i) {
        return FfiConverterUInt.INSTANCE.lift_OGnWXxg(i);
    }

    @Override // kotlin.jvm.functions.Function1
    public /* bridge */ /* synthetic */ Object invoke(Object obj) {
        // The generic entry unboxes a Number to int, lifts it through invoke_OGnWXxg, and boxes
        // the result again with FfiConverterUInt.box_impl, so it can return an object.
        return FfiConverterUInt.INSTANCE.box_impl(invoke_OGnWXxg(((Number) obj).intValue()));
    }
}
