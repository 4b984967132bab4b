// Stand-in for the Bukkit API's Bukkit class and for the server that hosts plug-ins, which no registry here serves.
// Started with java -jar in a server folder: it loads plugins/*.jar, takes each sub-folder that holds a level.dat as a
// loaded world, ticks 20 times a second and runs the commands read from standard input as the console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public final class Bukkit {

	static final Map<String, JavaPlugin> plugins = new HashMap<String, JavaPlugin>();
	static final Map<String, JavaPlugin> commands = new HashMap<String, JavaPlugin>();
	static final List<Player> players = new CopyOnWriteArrayList<Player>();
	static volatile boolean running = true;

	// The console has every permission and prints what it is sent, without colour codes.
	static final CommandSender console = new CommandSender() {
		public boolean hasPermission(String name) { return true; }
		public void sendMessage(String message) { System.out.println(message.replaceAll("\u00a7.", "")); }
	};

	public static void main(String[] args) throws Exception {
		for (File jar : new File("plugins").listFiles()) if (jar.getName().endsWith(".jar"))
			enable(new URLClassLoader(new URL[] { jar.toURI().toURL() }, Bukkit.class.getClassLoader()));

		// Standard input is read on a thread of its own; at its end the server goes on running.
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
		reader.setDaemon(true);
		reader.start();

		while (running) {
			BukkitRunnable.tick();
			for (String line; running && (line = lines.poll()) != null; ) dispatch(console, line);
			Thread.sleep(50);
		}
	}

	// Loads a plug-in from the class loader of its jar: reads its plugin.yml, creates its main class and enables it.
	public static void enable(ClassLoader loader) throws Exception {
		Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		String name = (String) yml.get("name");
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
		plugins.put(name, plugin);
		for (Object label : ((Map<?, ?>) yml.get("commands")).keySet()) commands.put((String) label, plugin);
		plugin.enable(new File("plugins", name));
	}

	// Runs a command line as the sender: the first word is the label, the rest are the arguments.
	public static void dispatch(CommandSender sender, String line) {
		String[] words = line.trim().split(" +");
		JavaPlugin plugin = commands.get(words[0]);
		if (words[0].equals("stop")) shutdown();
		else if (plugin == null) sender.sendMessage("Unknown command \"" + words[0] + "\".");
		else if (!plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length)))
			sender.sendMessage("/" + words[0]);
	}

	public static Logger getLogger() {
		return Logger.getLogger("Minecraft");
	}

	public static List<Player> getOnlinePlayers() {
		return players;
	}

	public static PluginManager getPluginManager() {
		return plugins::get;
	}

	public static List<World> getWorlds() {
		List<World> worlds = new ArrayList<World>();
		for (File folder : new File(".").listFiles()) if (getWorld(folder.getName()) != null) worlds.add(new World());
		return worlds;
	}

	public static World getWorld(String name) {
		return new File(name, "level.dat").isFile() ? new World() : null;
	}

	// Disables every plug-in, drops its tasks and players, and ends the main loop, so the process ends.
	public static void shutdown() {
		for (JavaPlugin plugin : plugins.values()) plugin.disable();
		BukkitRunnable.tasks.clear();
		players.clear();
		running = false;
	}
}
