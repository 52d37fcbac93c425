// Start of the stand-in server: loads the plug-in jar named first, then runs console lines from
// standard input until its end (see the README).
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.entity.CraftPlayer;

import com.dalsatec.KFactions.ClaimedChunks;

/**
 * Unlike the server's own Main, which parses launch options, this takes a plug-in jar as its first
 * argument and reads console lines from standard input. It handles tick, dig, count, claim, op and
 * player itself and dispatches any other line.
 */
public class Main {
	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
		Server server = new Server();
		server.loadPlugin(new File(args[0]));
		CommandSender console = System.out::println;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+");
			if (System.console() == null)
				System.out.println("> " + line);
			try {
				if (w[0].isEmpty())
					continue;
				if (w[0].equals("tick"))
					server.tick(Integer.parseInt(w[1]));
				else if (w[0].equals("dig") || w[0].equals("count")) {
					int[] c = new int[6];
					for (int i = 0; i < 6; i++)
						c[i] = Integer.parseInt(w[i + 2]);
					CraftWorld world = (CraftWorld) server.getWorld(w[1]);
					if (w[0].equals("dig"))
						System.out.println("dug " + world.dig(c[0], c[1], c[2], c[3], c[4], c[5]) + " blocks");
					else
						System.out.println(world.countAir(c[0], c[1], c[2], c[3], c[4], c[5]) + " blocks of the box are air");
				} else if (w[0].equals("claim"))
					ClaimedChunks.__ehook.claim(server.getWorld(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
				else if (w[0].equals("op") || w[0].equals("player"))
					server.dispatchCommand(new CraftPlayer(w[1], w[0].equals("op"), server.getWorld("world")),
							String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
				else
					server.dispatchCommand(console, line);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		System.exit(0);
	}
}
