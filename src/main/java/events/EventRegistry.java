/*
 * Adds listeners to one static list shared by the whole process; duplicates are kept and the class
 * offers no way to remove one.
 */
package events;

import java.util.ArrayList;
import java.util.List;

import listeners.EventListener;

/**
 * Keeps the listeners registered with the app.
 */
public class EventRegistry {

    static final List<EventListener> listeners = new ArrayList<>();

    public static void register(EventListener listener) {
        listeners.add(listener);
    }
}
