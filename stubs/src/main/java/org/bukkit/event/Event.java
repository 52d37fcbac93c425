// Stand-in for the server API's event.
package org.bukkit.event;

public class Event {
}
