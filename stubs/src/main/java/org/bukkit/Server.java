// Stand-in for the server: the worlds world and world_nether, a scheduler, a plug-in manager, and
// one plug-in loaded from its plugin.yml, whose commands it dispatches.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final Logger logger = Logger.getLogger("Minecraft");
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, World> worlds = new HashMap<String, World>();
	private JavaPlugin plugin;
	private Map<String, Map<String, Object>> commands;

	public Server() {
		worlds.put("world", new CraftWorld(this, 1));
		worlds.put("world_nether", new CraftWorld(this, 2));
	}

	public Logger getLogger() {
		return logger;
	}

	public World getWorld(String name) {
		return worlds.get(name);
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	/** Loads the plug-in of a jar or class folder through its plugin.yml, and enables it. */
	@SuppressWarnings("unchecked")
	public JavaPlugin loadPlugin(File location) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { location.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		commands = (Map<String, Map<String, Object>>) description.get("commands");
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).newInstance();
		plugin.initialize(this, (String) description.get("name"));
		plugin.onEnable();
		return plugin;
	}

	/** Runs a command line as the sender; one that the plug-in answers false for tells its usage. */
	public void dispatchCommand(CommandSender sender, String line) {
		String[] words = line.trim().split("\\s+");
		String label = words[0];
		if (!commands.containsKey(label)) {
			sender.sendMessage("Unknown command: " + label);
			return;
		}
		if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length)))
			sender.sendMessage(String.valueOf(commands.get(label).get("usage")).replace("<command>", label));
	}

	/** Advances the server n ticks on the calling thread, the server's own. */
	public void tick(int n) {
		for (int i = 0; i < n; i++)
			scheduler.tick();
	}
}
