// Stand-in for Fabric API's Event: keeps its listeners in order; the stand-in loader calls each one.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Event<T> {
    // A plain list: listeners may be proxies that answer equals/hashCode/toString badly, so none is called.
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Calls each listener registered so far (a copy, so a listener may register another). */
    public void invoke(Consumer<T> call) {
        for (T listener : new ArrayList<>(listeners)) {
            call.accept(listener);
        }
    }
}
