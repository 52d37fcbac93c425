// Stand-in for the server API's scheduler: repeating tasks run on the thread that ticks the server.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final List<long[]> due = new ArrayList<long[]>();
	private final List<Runnable> tasks = new ArrayList<Runnable>();
	private long currentTick;

	/** Runs the task first after delay ticks, then every period ticks; the task's id. */
	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		due.add(new long[] { currentTick + delay, period });
		tasks.add(task);
		return tasks.size();
	}

	/** One server tick: runs each task that is due. */
	public void tick() {
		currentTick++;
		for (int i = 0; i < tasks.size(); i++)
			if (due.get(i)[0] <= currentTick) {
				due.get(i)[0] += due.get(i)[1];
				tasks.get(i).run();
			}
	}
}
