// Stand-in for Bukkit's Player: an online player.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

	void kickPlayer(String message);
}
