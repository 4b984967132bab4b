// Stand-in for Bukkit's World: a world folder of the server; save() has nothing held in memory to write, and like the
// server it refuses to be called from a task off the main thread.
package org.bukkit;

import org.bukkit.scheduler.BukkitRunnable;

public class World {

	public void save() {
		if (Thread.currentThread().getThreadGroup() == BukkitRunnable.async) throw new IllegalStateException("Asynchronous world save!");
	}
}
