/*
 * Wire values follow declaration order: 1 is CONNECTED, 2 is DISCONNECTED.
 */
package uniffi.els;

public final class FfiConverterTypeUniElsEvent extends FfiConverterEnum<UniElsEvent> {
    public static final FfiConverterTypeUniElsEvent INSTANCE = new FfiConverterTypeUniElsEvent();

    private FfiConverterTypeUniElsEvent() {
        super(UniElsEvent.values());
    }
}
