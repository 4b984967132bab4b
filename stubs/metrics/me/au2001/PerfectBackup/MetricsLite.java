// Stand-in for MetricsLite, the client of an outside plug-in statistics service that can't be reached here.
// It sends and collects nothing.
package me.au2001.PerfectBackup;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

public class MetricsLite {

	public MetricsLite(Plugin plugin) throws IOException {}

	public void start() {}
}
