// Stand-in for Bukkit's API (stubs/): registers listeners and passes events to them by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler info) { }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** Finds every @EventHandler method with one event parameter. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only the listener's own declared methods are scanned; Bukkit also takes inherited public
        // ones.
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], info));
        }
    }

    /** Stand-in: a disabled plugin's listeners go. */
    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    /**
     * Events fire on any thread here; Bukkit rejects an event whose async flag does not match the
     * calling thread.
     */
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) if (h.type().isInstance(event)) matching.add(h);
        matching.sort(Comparator.comparing(h -> h.info().priority()));
        for (Handler h : matching) {
            if (h.info().ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                org.bukkit.Bukkit.getServer().printError("Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
