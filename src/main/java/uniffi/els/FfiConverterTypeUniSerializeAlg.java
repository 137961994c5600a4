/*
 * Wire values follow UniSerializeAlg's declaration order: 1 is JSON, 2 is PROTOBUF; reordering the
 * enum changes them.
 */
package uniffi.els;

public final class FfiConverterTypeUniSerializeAlg extends FfiConverterEnum<UniSerializeAlg> {
    public static final FfiConverterTypeUniSerializeAlg INSTANCE = new FfiConverterTypeUniSerializeAlg();

    private FfiConverterTypeUniSerializeAlg() {
        super(UniSerializeAlg.values());
    }
}
