/*
 * Stand-in for the Cocos engine's JsbBridgeWrapper (the engine is not part of this repository).
 * The native side registers listeners and sends events to the script; the script's side is played
 * by dispatchEventToNative, and what was sent to the script is kept for the caller to read.
 */
package com.cocos.lib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsbBridgeWrapper {
    public interface OnScriptEventListener {
        void onScriptEvent(String arg);
    }

    /** One script-bound event: its name and its argument. */
    public static final class ScriptEvent {
        public final String event;
        public final String arg;

        ScriptEvent(String event, String arg) {
            this.event = event;
            this.arg = arg;
        }

        @Override
        public String toString() {
            return event + " " + arg;
        }
    }

    private static final JsbBridgeWrapper INSTANCE = new JsbBridgeWrapper();

    private final Map<String, List<OnScriptEventListener>> listeners = new LinkedHashMap<>();
    private final List<ScriptEvent> sentToScript = new ArrayList<>();

    private JsbBridgeWrapper() {
    }

    public static JsbBridgeWrapper getInstance() {
        return INSTANCE;
    }

    public synchronized void addScriptEventListener(String event, OnScriptEventListener listener) {
        listeners.computeIfAbsent(event, key -> new ArrayList<>()).add(listener);
    }

    public synchronized void removeScriptEventListener(String event, OnScriptEventListener listener) {
        List<OnScriptEventListener> list = listeners.get(event);
        if (list != null) {
            list.remove(listener);
        }
    }

    /** Native to script: kept until the script's side takes it. */
    public synchronized void dispatchEventToScript(String event, String arg) {
        sentToScript.add(new ScriptEvent(event, arg));
        notifyAll();
    }

    /** Script to native: hands the event to every native listener of that name. */
    public void dispatchEventToNative(String event, String arg) {
        List<OnScriptEventListener> targets;
        synchronized (this) {
            List<OnScriptEventListener> list = listeners.get(event);
            targets = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        for (OnScriptEventListener listener : targets) {
            listener.onScriptEvent(arg);
        }
    }

    /** Returns and forgets every event sent to the script so far. */
    public synchronized List<ScriptEvent> takeEventsSentToScript() {
        List<ScriptEvent> events = new ArrayList<>(sentToScript);
        sentToScript.clear();
        return events;
    }
}
