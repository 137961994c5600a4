package uniffi.els;

/**
 * Handed each business message that expects no reply.
 */
public interface UniMsgCallback {
    void onMessage(byte[] message);
}
