package uniffi.els;

/**
 * How a business message's payload is serialized.
 */
public enum UniSerializeAlg {
    JSON, PROTOBUF
}
