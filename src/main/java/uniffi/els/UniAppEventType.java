package uniffi.els;

/**
 * An app lifecycle event reported to the server.
 */
public enum UniAppEventType {
    FOREGROUND, BACKGROUND
}
