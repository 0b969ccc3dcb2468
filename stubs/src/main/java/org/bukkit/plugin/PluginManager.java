// Stand-in for the Bukkit API (no registry serves it): enabled plugins by name, and the event
// handlers of registered listeners.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Set<String> enabled = ConcurrentHashMap.newKeySet();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public boolean isPluginEnabled(String name) {
        return enabled.contains(name);
    }

    public void setEnabled(String name, boolean state) {
        if (state) {
            enabled.add(name);
        } else {
            enabled.remove(name);
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored here.
        listeners.add(listener);
    }

    /** Calls every @EventHandler whose parameter takes this event, in registration order. */
    public void callEvent(Object event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        // A handler's exception stops dispatch and reaches the caller here; Bukkit
                        // logs it and goes on to the remaining handlers.
                        throw new IllegalStateException("Could not pass event to " + listener, e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
