/*
 * Wire values follow declaration order: 1 is REQUEST_REPLY, 2 is ONE_WAY.
 */
package uniffi.els;

public final class FfiConverterTypeUniBizMode extends FfiConverterEnum<UniBizMode> {
    public static final FfiConverterTypeUniBizMode INSTANCE = new FfiConverterTypeUniBizMode();

    private FfiConverterTypeUniBizMode() {
        super(UniBizMode.values());
    }
}
