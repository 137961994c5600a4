package uniffi.els;

import kotlin.coroutines.Continuation;

/**
 * The calls of a connection. Each is a suspend function: it returns its result, or
 * COROUTINE_SUSPENDED and resumes the continuation later.
 */
public interface UniElsConnectionInterface {
    Object disconnect(Continuation continuation);

    Object genMessageId_OGnWXxg(Continuation continuation);

    Object queryCurrentEvent(Continuation continuation);

    Object reportAppEvent_OsBMiQA(UniAppEventType uniAppEventType, int i, Continuation continuation);

    Object sendAck_lBUiN5w(byte b, int i, int i2, Continuation continuation);

    Object sendBizMessage_OpIH0os(byte b, byte[] bArr, UniSerializeAlg uniSerializeAlg, UniBizMode uniBizMode, int i, int i2, int i3, Continuation continuation);

    Object sendPing_t3GQkyU(int i, int i2, Continuation continuation);

    Object setUniEventCallBack(UniEventCallback uniEventCallback, Continuation continuation);

    Object setUniMsgCallBack(UniMsgCallback uniMsgCallback, Continuation continuation);
}
