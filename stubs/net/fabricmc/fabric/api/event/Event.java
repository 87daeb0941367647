package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for Fabric API's event: mods register listeners, and the host fires the event by
 * handing each listener, in registration order, to the call it makes.
 */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    public void fire(Consumer<T> call) {
        listeners.forEach(call);
    }

    /** A newly started host has no listeners yet. */
    public void clear() {
        listeners.clear();
    }
}
