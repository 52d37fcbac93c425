// Stand-in for the server API's plug-in manager: hands each event to the listeners' handlers.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private final List<Listener> listeners = new ArrayList<Listener>();

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		listeners.add(listener);
	}

	/** Calls each @EventHandler method, of each listener, that takes the event's type. */
	public void callEvent(Event event) {
		for (Listener listener : listeners)
			for (Method method : listener.getClass().getMethods())
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1
						&& method.getParameterTypes()[0].isInstance(event))
					try {
						method.setAccessible(true);
						method.invoke(listener, event);
					} catch (Exception ex) {
						Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not pass event to " + method, ex);
					}
	}
}
