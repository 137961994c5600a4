package uniffi.els;

/**
 * Told of each change of a connection's state.
 */
public interface UniEventCallback {
    void onEvent(UniElsEvent event);
}
