// Stand-in for Bukkit's BukkitRunnable: a task that the server runs on its main thread after a number of ticks,
// or at once on a thread of its own.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

	// The tasks waiting for ticks; the server clears them when it shuts down.
	public static final List<BukkitRunnable> tasks = new CopyOnWriteArrayList<BukkitRunnable>();

	// The threads of the tasks run off the main thread.
	public static final ThreadGroup async = new ThreadGroup("async tasks");

	long wait, period;

	// One server tick, 20 a second: runs the tasks that are due. A period of 0 runs a task once.
	public static void tick() {
		for (BukkitRunnable task : tasks) if (--task.wait <= 0) {
			if ((task.wait = task.period) == 0) task.cancel();
			task.run();
		}
	}

	public void runTaskTimer(Plugin plugin, long delay, long period) {
		wait = delay;
		this.period = period;
		tasks.add(this);
	}

	public void runTaskLater(Plugin plugin, long delay) {
		runTaskTimer(plugin, delay, 0);
	}

	public void runTaskAsynchronously(Plugin plugin) {
		new Thread(async, this).start();
	}

	public void cancel() {
		tasks.remove(this);
	}
}
