/*
 * Bukkit plugin that makes, lists and restores server backups. onEnable fills the static plugin,
 * config and backupfolder fields, which createBackup and listBackups read, so those fields must be
 * set before either runs. It can also schedule createBackup on a repeating timer. onCommand
 * handles /backups (paged listing), /backup (save worlds, then copy off the main thread) and
 * /restore (confirm twice, hand off to BackupRestorer, shut down). The ids shown and accepted
 * count from the oldest backup as 1, while listBackups returns the newest first.
 */
package me.au2001.PerfectBackup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class PerfectBackup extends JavaPlugin {

	/**
	 * Maps a sender to the backup id they asked to restore. If a sender has an entry, their next
	 * /restore runs the restore instead of asking again. The entry is cleared by that second
	 * /restore or by the 200-tick timeout.
	 */
	HashMap<CommandSender, Integer> confirm = new HashMap<CommandSender, Integer>();
	public static Plugin plugin;
	public static FileConfiguration config;

	public static File backupfolder;
	public static String prefix = ChatColor.BLUE + "[" + ChatColor.AQUA + "PerfectBackup" + ChatColor.BLUE + "] " + ChatColor.RESET;

	public void onEnable() {

		// Writes config.yml from the plugin jar if it is absent, so the getConfig call below reads
		// the bundled defaults on first start.
		saveDefaultConfig();

		plugin = this;
		config = getConfig();
		backupfolder = new File(getDataFolder(), "backups");
		// Backups are kept under the plugin's own data folder; createBackup skips that folder when
		// copying plugin configs.
		if (!backupfolder.isDirectory()) backupfolder.mkdirs();

		try { new MetricsLite(plugin).start(); }
		catch (IOException e) {
			Bukkit.getLogger().info("[PerfectBackup] Error while loading MetricsLite:");
			e.printStackTrace();
		}

		// Accepts only digits, one space and one unit letter, such as "30 m". Any other value, or
		// no value, schedules no automatic backups.
		if (config.isString("interval") && config.getString("interval").matches("[0-9]+ [tsmhd]")) {

			// Generate the interval
			long interval = Long.parseLong(config.getString("interval").split(" ")[0]);
			// Converts to ticks at 20 per second, so "30 m" becomes 30 * 1200 = 36000 ticks. The
			// unit "t" is taken as ticks and is not multiplied.
			if (config.getString("interval").split(" ")[1].equals("s")) interval *= 20;
			else if (config.getString("interval").split(" ")[1].equals("m")) interval *= 1200;
			else if (config.getString("interval").split(" ")[1].equals("h")) interval *= 72000;
			else if (config.getString("interval").split(" ")[1].equals("d")) interval *= 1728000;

			// Start the backup task
			new BukkitRunnable() { public void run() {

				// Once the plugin is disabled, the repeating task cancels itself rather than
				// running again.
				if (plugin.isEnabled()) {

					Bukkit.getLogger().info("[PerfectBackup] Automatic backup is starting...");
					for (Player player : Bukkit.getOnlinePlayers()) if (player.hasPermission("PerfectBackup.warning"))
						player.sendMessage(prefix + ChatColor.GRAY + "Automatic backup is starting...");

					// runTaskTimer runs this on the server thread, so the whole copy happens
					// there.
					if (createBackup()) {
						Bukkit.getLogger().info("[PerfectBackup] Automatic backup finished successfully.");
						for (Player player : Bukkit.getOnlinePlayers()) if (player.hasPermission("PerfectBackup.warning"))
							player.sendMessage(prefix + ChatColor.GRAY + "Automatic backup finished successfully.");

					} else {
						Bukkit.getLogger().info("[PerfectBackup] Automatic backup failed!");
						for (Player player : Bukkit.getOnlinePlayers()) if (player.hasPermission("PerfectBackup.warning"))
							player.sendMessage(prefix + ChatColor.RED + "Automatic backup failed!");
					}

				} else cancel();
			}}.runTaskTimer(plugin, interval, interval);
		}
	}

	public boolean onCommand(final CommandSender sender, Command cmd, String commandLabel, final String[] args) {

		// Backup list command
		if (cmd.getLabel().equals("backups")) {

			if (sender.hasPermission("PerfectBackup.list")) {

				// listBackups rescans the backup folder on every call, so each use in this method
				// reads the disk again.
				if (listBackups().length > 0) {

					// Only a plain digit string is accepted as a page, so "-1" or "abc" gets the
					// error message below.
					if (args.length == 0 || args[0].matches("[0-9]+")) {

						long page = 1;
						if (args.length > 0) page = Long.parseLong(args[0]);
						// Rounds up to the number of 10-entry pages; with 23 backups, ceil(2.3)
						// gives 3 pages.
						int total = (int) Math.ceil(listBackups().length / 10.0);

						if (page <= total) {

							sender.sendMessage(prefix + listBackups().length + " backups created (" + ChatColor.RED + "page " + page + "/" + total + ChatColor.RESET + "):");

							// i is the 1-based position in the newest-first list; page 2 shows
							// positions 11 to 20 and stops at 21.
							int i = 0;
							for (File backup : listBackups()) {

								i++;
								if (i > page * 10) break;
								if (i > (page - 1) * 10) {

									String size = FileUtils.byteCountToDisplaySize(FileUtils.sizeOf(backup));
									// The shown number is length - i + 1, so the newest backup
									// gets the highest number and the oldest gets 1. With 23
									// backups the newest shows as 23. /restore uses the same
									// numbering.
									sender.sendMessage((listBackups().length - i + 1) + ". \"" + ChatColor.ITALIC + backup.getName() + ChatColor.RESET + "\" (" + size + ")");
								}
							}

						} else sender.sendMessage(prefix + ChatColor.RED + "Invalid page number, it is out of range.");

					} else sender.sendMessage(prefix + ChatColor.RED + "Invalid page number, must be a positive number.");

				} else sender.sendMessage(prefix + ChatColor.RED + "No backup has been created yet.");

			} else sender.sendMessage(prefix + ChatColor.RED + "Sorry, you don't have the permission to use this.");

		// Backup creation command
		} else if (cmd.getLabel().equals("backup")) {

			if (sender.hasPermission("PerfectBackup.backup")) {

				sender.sendMessage(prefix + "Creating new backup, please wait...");

				// Worlds are saved on the server thread, as the server requires; copying runs off
				// it so a long backup does not stall the game loop.
				for (World world : Bukkit.getWorlds()) world.save();
				// Worlds were saved just before this on the server thread, and the copy runs
				// asynchronously. Replies reach the sender once it finishes.
				new BukkitRunnable() { public void run() {

					if (createBackup()) {

						// Takes the newest entry by last-modified time as the backup just made.
						File backup = listBackups()[0];
						sender.sendMessage(prefix + "Successfully created and saved backup.");
						sender.sendMessage(prefix + "The backup has been saved with the name:");
						sender.sendMessage(prefix + "\"" + backup.getName() + "\"");
						sender.sendMessage(prefix + "The total backup size is " + FileUtils.byteCountToDisplaySize(FileUtils.sizeOf(backup)) + ".");

					} else sender.sendMessage(prefix + ChatColor.RED + "Error while creating backup, please check the logs.");
				}}.runTaskAsynchronously(plugin);

			} else sender.sendMessage(prefix + ChatColor.RED + "Sorry, you don't have the permission to use this.");

		// Backup restore command
		} else if (cmd.getLabel().equals("restore")) {

			if (sender.hasPermission("PerfectBackup.restore")) {

				// A non-digit argument is rejected here. The next branch rejects values too large
				// for an int before parseInt is reached.
				if (args.length != 0 && !args[0].matches("[0-9]+")) sender.sendMessage(prefix + ChatColor.RED + "Invalid backup id, must be a positive number.");
				else if (args.length != 0 && !(Long.parseLong(args[0]) < Integer.MAX_VALUE && Long.parseLong(args[0]) > Integer.MIN_VALUE)) sender.sendMessage(prefix + ChatColor.RED + "Invalid backup id, it is out of range.");

				else if (!confirm.containsKey(sender)) {

					// With no argument the default id is the backup count, which maps to the
					// newest backup.
					int id = listBackups().length;
					if (args.length > 0) id = Integer.parseInt(args[0]);

					if (id <= listBackups().length) {

						sender.sendMessage(prefix + "Do you REALLY want to restore backup #" + id + "?");
						sender.sendMessage(prefix + "For security, your server will be stopped.");
						sender.sendMessage(prefix + "Beware, this action cannot be undone!");
						sender.sendMessage(prefix + "If you want to continue type /restore again.");
						sender.sendMessage(prefix + "To cancel, don't type this command within 10s.");

						confirm.put(sender, id);

						// 200 ticks is 10 seconds at 20 ticks per second, matching the message
						// above. If the sender has already confirmed, the entry is gone and
						// nothing is sent.
						new BukkitRunnable() { public void run() {

							if (confirm.containsKey(sender)) {
								confirm.remove(sender);
								sender.sendMessage(prefix + "The backup restore has been cancelled.");
							}
						}}.runTaskLater(plugin, 200);
					} else sender.sendMessage(prefix + ChatColor.RED + "Invalid backup id, it does not exist.");

				} else {

					// remove both returns the stored id and clears the pending state, so a third
					// /restore starts a new confirmation.
					int id = confirm.remove(sender);
					sender.sendMessage(prefix + "Restoring the backup #" + id + ", please wait...");

					try {

						// Maps the id back into the newest-first array. With 23 backups, id 23
						// gives index 0 (newest) and id 1 gives index 22 (oldest).
						File backup = listBackups()[listBackups().length - id];
						// The absolute path of an empty name is the working directory, which is
						// where the server files are read from and where the restore writes.
						String path = new File("").getAbsolutePath();
						for (Player player : Bukkit.getOnlinePlayers())
							player.kickPlayer(prefix + ChatColor.RED + config.getString("kickreason"));
						// Players are kicked first, then BackupRestorer.main gets the backup path,
						// the server directory and the string "true".
						BackupRestorer.main(new String[] { backup.getAbsolutePath(), path, "true" });

						if (config.getBoolean("restorerestart", false)) {
							try {

								// The first .jar that listFiles returns is started as a new server
								// process before this one shuts down. listFiles gives no fixed
								// order, so with several jars the choice is not predictable.
								for (File file : new File(".").listFiles()) {
									if (file.isFile() && file.getName().endsWith(".jar")) {
										new ProcessBuilder("java", "-server", "-jar", file.getName()).directory(new File(path)).start();
										Bukkit.getLogger().info(prefix + "Re-starting server with jarfile " + file.getName());
										break;
									}
								}

							} catch (IOException e) {
								Bukkit.getLogger().info("[PerfectBackup] Error while re-starting server:");
								e.printStackTrace();
								Bukkit.getLogger().info("[PerfectBackup] You will have to restart the server by hand.");
							}
						}

						// Reached after the restore call returns, whether or not a restart was
						// started.
						Bukkit.shutdown();

					} catch (Exception e) {

						sender.sendMessage(prefix + ChatColor.RED + "Error while restoring backup, please check the logs.");
						e.printStackTrace();
					}
				}

			} else sender.sendMessage(prefix + ChatColor.RED + "Sorry, you don't have the permission to use this.");
		}
		// Always returns true, so Bukkit never prints the command's usage text.
		return true;
	}

	public static boolean createBackup() {

		try {

			// The configured name gets its {DATE} token filled in by dateToString.
			String name = config.getString("backupformat");
			name = name.replace("{DATE}", dateToString(System.currentTimeMillis()));

			File folder;
			if (!config.getBoolean("zipbackups", false)) {

				// Makes the folder name unique: if "name" exists it tries "name_1", "name_2" and
				// so on.
				folder = new File(backupfolder, name);
				int i = 1;
				while (folder.exists()) {
					folder = new File(backupfolder, name + "_" + i);
					i++;
				}

			} else folder = Files.createTempDirectory("PerfectBackup").toFile();
			folder.mkdirs();

			if (config.getBoolean("backup.jarfile", false)) {
				for (File file : new File(".").listFiles()) {

					if (file.isFile() && file.getName().endsWith(".jar"))
						FileUtils.copyFile(file, new File(folder, file.getName()));
				}
			}

			// copyFile throws an IOException if the source is missing, so enabling a file the
			// server lacks makes the whole backup return false.
			if (config.getBoolean("backup.properties", false))
				FileUtils.copyFile(new File("server.properties"), new File(folder, "server.properties"));

			if (config.getBoolean("backup.ops", false)) FileUtils.copyFile(new File("ops.json"), new File(folder, "ops.json"));

			if (config.getBoolean("backup.whitelist", false))
				FileUtils.copyFile(new File("whitelist.json"), new File(folder, "whitelist.json"));

			if (config.getBoolean("backup.spigotyml", false))
				FileUtils.copyFile(new File("spigot.yml"), new File(folder, "spigot.yml"));

			if (config.getBoolean("backup.bukkityml", false))
				FileUtils.copyFile(new File("bukkit.yml"), new File(folder, "bukkit.yml"));

			if (config.getBoolean("backup.aliases", false))
				FileUtils.copyFile(new File("commands.yml"), new File(folder, "commands.yml"));

			if (config.getBoolean("backup.logs", false))
				FileUtils.copyDirectory(new File("logs"), new File(folder, "logs"));

			// Plugin jars go under a "plugins" subfolder of the backup, matching their layout on
			// the server.
			if (config.getBoolean("backup.pluginjars", false)) {
				for (File file : new File("plugins").listFiles()) {

					if (file.isFile() && file.getName().endsWith(".jar"))
						FileUtils.copyFile(file, new File(folder, "plugins" + File.separator + file.getName()));
				}
			}

			if (config.getBoolean("backup.pluginconfs", false)) {
				for (File file : new File("plugins").listFiles()) {

					// Copies only folders named after a loaded plugin, and skips this plugin's own
					// folder. That folder holds the backups, which would otherwise be copied into
					// themselves.
					if (file.isDirectory() && Bukkit.getPluginManager().getPlugin(file.getName()) != null
							&& !Bukkit.getPluginManager().getPlugin(file.getName()).equals(plugin))
						FileUtils.copyDirectory(file, new File(folder, "plugins" + File.separator + file.getName()));
				}
			}

			// A world is copied only if its folder exists and the server has it loaded.
			for (String world : config.getStringList("backup.worlds")) {

				if (new File(world).isDirectory() && Bukkit.getWorld(world) != null)
					FileUtils.copyDirectory(new File(world), new File(folder, world));
			}

			// Entries run in list order. An entry starting with "!" deletes that path from the
			// backup copy, so it must come after the entry that copied it.
			for (String other : config.getStringList("backup.other")) {

				other = other.replace("/", File.separator);

				if (other.startsWith("!")) BackupRestorer.removeFile(new File(folder, other.substring(1)));
				else {

					File otherfile = new File(other);
					if (otherfile.isFile()) FileUtils.copyFile(otherfile, new File(folder, other));
					else if (otherfile.isDirectory()) FileUtils.copyDirectory(otherfile, new File(folder, other));
				}
			}

			if (config.getBoolean("zipbackups", false)) {

				// Picks a unique archive name the same way: "name.zip", then "name_1.zip" and so
				// on.
				File to = new File(backupfolder, name + ".zip");
				int i = 1;
				while (to.exists()) {
					to = new File(backupfolder, name + "_" + i + ".zip");
					i++;
				}

				// The temporary folder is passed to BackupRestorer.zipFile with the .zip target
				// path, then to BackupRestorer.removeFile.
				BackupRestorer.zipFile(null, folder, to.getAbsolutePath(), true);
				BackupRestorer.removeFile(folder);
			}

			return true;

		} catch (IOException e) { e.printStackTrace(); return false; }
	}

	/**
	 * Collects the non-hidden directories and .zip files in the backup folder, sorted newest first
	 * by last-modified time. Returns an empty array if the folder is missing.
	 */
	private static File[] listBackups() {

		if (backupfolder.isDirectory()) {

			ArrayList<File> backupList = new ArrayList<File>();
			for (File backup : backupfolder.listFiles()) {
				if (backup.isDirectory() && !backup.isHidden()) backupList.add(backup);
				else if (backup.isFile() && backup.getName().endsWith(".zip") && !backup.isHidden()) backupList.add(backup);
			}

			File[] backups = backupList.toArray(new File[backupList.size()]);
			Arrays.sort(backups, new Comparator<File>() {

				public int compare(File first, File second) {
					// The long difference is clamped to the int range before the cast. Without the
					// clamp, a gap of 2^32 ms would cast to 0 and sort as equal, and larger gaps
					// could flip sign.
					if (second.lastModified() - first.lastModified() >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
					if (second.lastModified() - first.lastModified() <= Integer.MIN_VALUE) return Integer.MIN_VALUE;
					return (int) (second.lastModified() - first.lastModified());
				}
			});

			return backups;

		} else return new File[0];
	}

	/**
	 * Fills date tokens in the configured format, or in the default "MM-DD-YYYY hh-mm-ss" if none
	 * is set.
	 */
	public static String dateToString(long unix) {

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(unix);

		// MM-DD-YYYY hh-mm-ss, with no "/" or ":" as the date is part of a file name

		String string = config.getString("dateformat");
		if (string == null || string.isEmpty()) string = "MM-DD-YYYY hh-mm-ss";
		// Calendar.MONTH counts from 0, so the padding test is < 9 before adding 1; month index 2
		// becomes "03".
		string = string.replace("MM", (c.get(Calendar.MONTH) < 9 ? "0" : "") + (c.get(Calendar.MONTH) + 1));
		string = string.replace("DD", (c.get(Calendar.DATE) < 10 ? "0" : "") + c.get(Calendar.DATE));
		string = string.replace("YYYY", String.valueOf(c.get(Calendar.YEAR)));
		// "hh" is the 24-hour hour and "HH" the 12-hour hour (0 to 11), so hour 14 gives "14" for
		// hh and "02" for HH.
		string = string.replace("hh", (c.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "") + c.get(Calendar.HOUR_OF_DAY));
		string = string.replace("HH", (c.get(Calendar.HOUR) < 10 ? "0" : "") + c.get(Calendar.HOUR));
		string = string.replace("mm", (c.get(Calendar.MINUTE) < 10 ? "0" : "") + c.get(Calendar.MINUTE));
		string = string.replace("ss", (c.get(Calendar.SECOND) < 10 ? "0" : "") + c.get(Calendar.SECOND));
		// Milliseconds are not zero-padded, and "ms" is replaced only after "mm" and "ss".
		string = string.replace("ms", String.valueOf(c.get(Calendar.MILLISECOND)));
		// The literal token "AM" in the format becomes "AM" or "PM" for the current half of the
		// day.
		string = string.replace("AM", (c.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM"));

		return string;
	}

}
