// Stand-in for the server API's player.
package org.bukkit.entity;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
	boolean isOp();

	String getName();

	World getWorld();
}
