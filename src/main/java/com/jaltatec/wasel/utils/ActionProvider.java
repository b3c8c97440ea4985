/*
 * A process-wide singleton map from screen key to one pending DelayedAction. push replaces any
 * action under the same key and runs the observer; poll removes and returns it, so each action is
 * consumed once. setActionObserver also runs the new observer at once, so it picks up actions
 * pushed while none was set.
 */
package com.jaltatec.wasel.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Actions queued for a screen that is not ready yet, one per key. The observer, set while the
 * window is resumed, runs when it is set and on each push.
 */
public class ActionProvider {
    private static final ActionProvider instance = new ActionProvider();
    private final Map<String, DelayedAction> actions = new HashMap<>();
    private Runnable actionObserver;

    public static class DelayedAction {
        public final String description;

        public DelayedAction(String description) {
            this.description = description;
        }
    }

    public static ActionProvider getInstance() {
        return instance;
    }

    public void push(String key, DelayedAction action) {
        actions.put(key, action);
        notifyObserver();
    }

    public DelayedAction poll(String key) {
        return actions.remove(key);
    }

    public void setActionObserver(Runnable observer) {
        actionObserver = observer;
        notifyObserver();
    }

    private void notifyObserver() {
        if (actionObserver != null) actionObserver.run();
    }
}
