// Stand-in for the server API's plug-in base class.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public class JavaPlugin {
	private final FileConfiguration config = new FileConfiguration();
	private Server server;
	private Logger logger;

	/** Called by the server that loads the plug-in, before onEnable. */
	public final void initialize(Server server, String name) {
		this.server = server;
		this.logger = Logger.getLogger(name);
	}

	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		return logger;
	}

	public FileConfiguration getConfig() {
		return config;
	}

	public void onEnable() {
	}

	/** False lets the server tell the sender the command's usage. */
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
