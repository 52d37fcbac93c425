// Stand-in for a player on the server, as whom the console sends commands: an op or not. What the
// player is told is printed and kept in messages.
package org.bukkit.craftbukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Player;

public class CraftPlayer implements Player {
	public final List<String> messages = new ArrayList<String>();
	private final String name;
	private final boolean op;
	private final World world;

	public CraftPlayer(String name, boolean op, World world) {
		this.name = name;
		this.op = op;
		this.world = world;
	}

	public boolean isOp() {
		return op;
	}

	public String getName() {
		return name;
	}

	public World getWorld() {
		return world;
	}

	public void sendMessage(String message) {
		messages.add(message);
		System.out.println("[to " + name + "] " + message);
	}
}
