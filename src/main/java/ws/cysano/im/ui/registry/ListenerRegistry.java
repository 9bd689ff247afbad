/*
 * Keeps one process-wide static list of listeners; addListener appends in call order and accepts
 * duplicates.
 */
package ws.cysano.im.ui.registry;

import java.util.LinkedList;

public class ListenerRegistry {

    public interface Listener {
    }

    private static LinkedList<Listener> listeners = new LinkedList<>();
    private static LinkedList<Object> pendingItems = new LinkedList<>();

    public static void addListener(Listener l) {
        listeners.add(l);
    }
}
