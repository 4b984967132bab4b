// Stand-in for Bukkit's World: a world folder of the server; save() has nothing held in memory to write.
package org.bukkit;

public class World {

	public void save() {}
}
