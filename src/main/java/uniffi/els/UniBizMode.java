package uniffi.els;

/**
 * Whether a business message expects a reply (REQUEST_REPLY) or none (ONE_WAY).
 */
public enum UniBizMode {
    REQUEST_REPLY, ONE_WAY
}
