package uniffi.els;

/**
 * The state of a connection, as queried and as told to the event callback.
 */
public enum UniElsEvent {
    CONNECTED, DISCONNECTED
}
