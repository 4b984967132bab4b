// Stand-in for Bukkit's ChatColor: the colour codes that the plug-in puts in its messages.
package org.bukkit;

public enum ChatColor {

	BLUE('9'), AQUA('b'), GRAY('7'), RED('c'), ITALIC('o'), RESET('r');

	final char code;

	ChatColor(char code) {
		this.code = code;
	}

	public String toString() {
		return "\u00a7" + code;
	}
}
