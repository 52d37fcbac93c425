package com.dalsatec.KLandHealer;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * The fake player as which restores are announced in place events. P sets its world before each
 * event.
 */
public class DummyPlayer implements Player {
	public World world;
	private final String name;

	public DummyPlayer(Server server, String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public World getWorld() {
		return world;
	}

	public boolean isOp() {
		return false;
	}

	public void sendMessage(String message) {
	}
}
