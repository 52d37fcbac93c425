// Stand-in for the server API's scheduler: repeating tasks run on the thread that ticks the server.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private static class Repeating {
		final Runnable task;
		final long period;
		long next;

		Repeating(Runnable task, long next, long period) {
			this.task = task;
			this.next = next;
			this.period = period;
		}
	}

	private final List<Repeating> tasks = new ArrayList<Repeating>();
	private long currentTick;

	/** Runs the task first after delay ticks, then every period ticks; the task's id. */
	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		tasks.add(new Repeating(task, currentTick + delay, period));
		return tasks.size();
	}

	/** One server tick: runs each task that is due. */
	public void tick() {
		currentTick++;
		for (int i = 0; i < tasks.size(); i++) {
			Repeating repeating = tasks.get(i);
			if (repeating.next <= currentTick) {
				repeating.next += repeating.period;
				repeating.task.run();
			}
		}
	}
}
