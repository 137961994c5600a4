/*
 * Wire values follow UniAppEventType's declaration order: 1 is FOREGROUND, 2 is BACKGROUND;
 * reordering the enum changes them.
 */
package uniffi.els;

public final class FfiConverterTypeUniAppEventType extends FfiConverterEnum<UniAppEventType> {
    public static final FfiConverterTypeUniAppEventType INSTANCE = new FfiConverterTypeUniAppEventType();

    private FfiConverterTypeUniAppEventType() {
        super(UniAppEventType.values());
    }
}
