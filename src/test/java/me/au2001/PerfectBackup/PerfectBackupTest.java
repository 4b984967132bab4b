/*
 * Drives the plug-in through the stub Bukkit server. Each test resets the working folder to a
 * fresh set of server files, writes an edited config.yml and enables the plug-in. It then
 * dispatches commands as a Sender that records what it is sent, and advances the scheduler by
 * calling BukkitRunnable.tick directly. Work done off the main thread is awaited by polling the
 * recorded messages. The stub server keeps its plug-ins, tasks and players in static fields, so
 * every test first calls Bukkit.shutdown to disable the plug-in and drop the tasks and players of
 * the previous test.
 */
package me.au2001.PerfectBackup;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Each test runs in target/server (see pom.xml), made a stock server folder, with the plug-in loaded by the stand-in
// server's loading code.
class PerfectBackupTest {

	/**
	 * A relative path, so it resolves against the working folder, target/server.
	 */
	static final File backups = new File("plugins/PerfectBackup/backups");

	// A player that keeps what it is sent, without colour codes; without op it has no permission.
	static class Sender implements Player {
		/**
		 * hasPermission answers every permission name with this one flag.
		 */
		final boolean op;
		/**
		 * A CopyOnWriteArrayList, because tasks off the main thread add messages while await
		 * iterates on the test thread.
		 */
		final List<String> messages = new CopyOnWriteArrayList<String>();
		/**
		 * Stays null until the player is kicked.
		 */
		String kicked;

		Sender(boolean op) { this.op = op; }
		public boolean hasPermission(String name) { return op; }
		/**
		 * The regex drops each section sign and the character after it, which are the ChatColor
		 * codes, so messages compare as plain text.
		 */
		public void sendMessage(String message) { messages.add(message.replaceAll("\u00a7.", "")); }
		public void kickPlayer(String message) { kicked = message.replaceAll("\u00a7.", ""); }
	}

	/**
	 * JUnit creates a new test instance for each test method, so these senders start with no
	 * messages.
	 */
	final Sender op = new Sender(true), nobody = new Sender(false);

	@BeforeEach
	void serverFolder() throws IOException {
		// Without this, a timer left by an earlier test could fire during this test's ticks.
		Bukkit.shutdown();
		File server = new File("").getAbsoluteFile();
		// cleanDirectory wipes the whole working folder, so the test refuses to go on unless that
		// folder is named server.
		assertEquals("server", server.getName());
		FileUtils.cleanDirectory(server);
		// The level.dat files make world and world_nether count as loaded worlds in the stub.
		write("server.jar", "server.properties", "ops.json", "whitelist.json", "bukkit.yml", "commands.yml", "logs/latest.log",
				"world/level.dat", "world_nether/level.dat");
	}

	// Each file holds its own path.
	static void write(String... files) throws IOException {
		// Because each file holds its own path, a restored copy is checked by comparing its text
		// with its path, such as read("copy/world/level.dat") equals "world/level.dat".
		for (String file : files) FileUtils.write(new File(file), file, UTF_8);
	}

	static String read(String file) throws IOException {
		return FileUtils.readFileToString(new File(file), UTF_8);
	}

	// Writes the default config.yml with each pair of texts replaced, then loads the plug-in.
	static void start(String... replacements) throws Exception {
		String config = IOUtils.resourceToString("/config.yml", UTF_8);
		// Replacements come in (old, new) pairs; an odd count throws at replacements[i + 1], and
		// old text that is not found leaves the config unchanged without an error.
		for (int i = 0; i < replacements.length; i += 2) config = config.replace(replacements[i], replacements[i + 1]);
		FileUtils.write(new File("plugins/PerfectBackup/config.yml"), config, UTF_8);
		Bukkit.enable(PerfectBackupTest.class.getClassLoader());
	}

	static void tick(int ticks) {
		// One call is one tick, at 20 a second, so tick(40) is two seconds.
		for (int i = 0; i < ticks; i++) BukkitRunnable.tick();
	}

	// Runs a command line as the server's console does, and gives the last answer.
	static String run(Sender sender, String line) {
		Bukkit.dispatch(sender, line);
		return last(sender);
	}

	static String last(Sender sender) {
		// Throws IndexOutOfBoundsException if the sender has been sent nothing.
		return sender.messages.get(sender.messages.size() - 1);
	}

	// Waits for the answer of a task off the main thread that starts with the text.
	static String await(Sender sender, String start) throws InterruptedException {
		// 500 polls of 20 ms give up after about ten seconds.
		for (int i = 0; i < 500; i++) {
			for (String message : sender.messages) if (message.startsWith(start)) return message;
			Thread.sleep(20);
		}
		throw new AssertionError("no answer " + start + " in " + sender.messages);
	}

	@Test
	void enableWritesTheConfigAndSchedulesTheAutomaticBackup() throws Exception {
		Bukkit.enable(getClass().getClassLoader());
		assertEquals(IOUtils.resourceToString("/config.yml", UTF_8), read("plugins/PerfectBackup/config.yml"));
		assertTrue(backups.isDirectory());

		// "2 s" is 40 ticks, so 39 ticks leave no backup and the 40th makes the first one.
		start("interval: 1 d", "interval: 2 s");
		tick(39);
		assertEquals(0, backups.list().length);
		tick(1);
		assertEquals(1, backups.list().length);

		Bukkit.shutdown();
		// After shutdown cleared the tasks, an interval with the unknown unit x must schedule
		// nothing.
		start("interval: 1 d", "interval: 2 x");
		assertTrue(BukkitRunnable.tasks.isEmpty());
	}
	@Test
	void automaticBackupTellsThePlayersWithTheWarningPermissionAndStopsWhenDisabled() throws Exception {
		start("interval: 1 d", "interval: 1 t");
		Bukkit.getOnlinePlayers().addAll(List.of(op, nobody));
		tick(1);
		assertEquals(1, backups.list().length);
		// Both messages are present right after tick(1), so the automatic backup finishes within
		// that tick; nobody lacks the permission and hears nothing.
		assertEquals(List.of("[PerfectBackup] Automatic backup is starting...", "[PerfectBackup] Automatic backup finished successfully."), op.messages);
		assertTrue(nobody.messages.isEmpty());

		((JavaPlugin) PerfectBackup.plugin).disable();
		tick(1);
		assertTrue(BukkitRunnable.tasks.isEmpty());
	}

	@Test
	void backupCopiesEachSwitchedOnPartInItsPlaceAndAnswersWithItsNameAndSize() throws Exception {
		write("extra/kept.txt", "extra/removed.txt");
		// The '!' entry excludes one file from a folder that is included.
		start("other: []", "other: [extra, '!extra/removed.txt']");
		Bukkit.dispatch(op, "backup");
		// The backup command answers off the main thread, so the test waits for its last message.
		String size = await(op, "[PerfectBackup] The total backup size is ");

		// serverFolder emptied the backups folder, so this folder is the only backup.
		File backup = backups.listFiles()[0];
		assertEquals(List.of("[PerfectBackup] Creating new backup, please wait...", "[PerfectBackup] Successfully created and saved backup.",
				"[PerfectBackup] The backup has been saved with the name:", "[PerfectBackup] \"" + backup.getName() + "\"", size), op.messages);
		assertEquals("[PerfectBackup] The total backup size is " + FileUtils.byteCountToDisplaySize(FileUtils.sizeOf(backup)) + ".", size);
		for (String file : List.of("world/level.dat", "world_nether/level.dat", "server.properties", "logs/latest.log", "extra/kept.txt"))
			assertEquals(file, read(backup + "/" + file));
		assertFalse(new File(backup, "extra/removed.txt").exists());
		// The plug-in's own folder, which holds the backups, must not be copied into the backup.
		assertFalse(new File(backup, "plugins/PerfectBackup").exists());
	}

	@Test
	void backupsListsTenAPageNewestFirstNumberedDown() throws Exception {
		start();
		for (int i = 1; i <= 11; i++) {
			new File(backups, "b" + i).mkdir();
			// Modification times of i minutes make b11 the newest.
			new File(backups, "b" + i).setLastModified(i * 60000L);
		}
		Bukkit.dispatch(op, "backups");
		// One header line and ten entries; b1 falls alone on page 2.
		assertEquals(11, op.messages.size());
		assertEquals("[PerfectBackup] 11 backups created (page 1/2):", op.messages.get(0));
		assertEquals("11. \"b11\" (0 bytes)", op.messages.get(1));
		assertEquals("2. \"b2\" (0 bytes)", op.messages.get(10));
		assertEquals("1. \"b1\" (0 bytes)", run(op, "backups 2"));
	}

	@Test
	void restoreAsksThenRestoresTheListedBackupKicksThePlayersAndStops() throws Exception {
		start();
		assertTrue(PerfectBackup.createBackup());
		// Backdated by a minute so it sorts as the oldest backup, and the oldest is numbered 1.
		backups.listFiles()[0].setLastModified(System.currentTimeMillis() - 60000);
		FileUtils.write(new File("world/level.dat"), "changed", UTF_8);
		assertTrue(PerfectBackup.createBackup());
		FileUtils.deleteDirectory(new File("world"));
		Sender player = new Sender(false);
		Bukkit.getOnlinePlayers().add(player);

		// 200 ticks are the 10 s after which an unconfirmed restore cancels itself.
		assertEquals("[PerfectBackup] To cancel, don't type this command within 10s.", run(op, "restore 1"));
		tick(200);
		assertEquals("[PerfectBackup] The backup restore has been cancelled.", last(op));
		assertFalse(new File("world").exists());

		run(op, "restore 1");
		// The bare command, sent within the 10 s, confirms the pending restore.
		assertEquals("[PerfectBackup] Restoring the backup #1, please wait...", run(op, "restore"));
		// The text is the original, not "changed", so backup 1 was restored.
		assertEquals("world/level.dat", read("world/level.dat"));
		assertEquals("[PerfectBackup] The server is restoring a backup.", player.kicked);
		assertFalse(PerfectBackup.plugin.isEnabled());
	}

	@Test
	void restorerOnTheCommandLineRestoresAZipBackupOrTellsItsUsage() throws Exception {
		// With zipbackups set to true the backup is a single .zip, which main unpacks into the
		// folder copy.
		start("zipbackups: false", "zipbackups: true");
		assertTrue(PerfectBackup.createBackup());
		BackupRestorer.main(new String[] { backups.listFiles()[0].getPath(), "copy" });
		for (String file : List.of("server.jar", "server.properties", "logs/latest.log", "world/level.dat", "world_nether/level.dat"))
			assertEquals(file, read("copy/" + file));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured to check the usage line, and the finally block puts System.out back
		// for later tests.
		System.setOut(new PrintStream(printed));
		try { BackupRestorer.main(new String[] { "backup.zip" }); }
		finally { System.setOut(out); }
		assertTrue(printed.toString().startsWith("Usage: "));
	}

	@Test
	void dateToStringWritesEveryToken() throws Exception {
		start("dateformat: YYYY-MM-DD_hh-mm-ss", "dateformat: MM DD YYYY hh HH mm ss ms AM");
		// This is 15:07:09.042 on 5 Jan 2024 in local time; the expected text shows hh as the
		// 24-hour 15, HH as the 12-hour 03, ms as 42 and AM printed as PM.
		long time = new GregorianCalendar(2024, Calendar.JANUARY, 5, 15, 7, 9).getTimeInMillis() + 42;
		assertEquals("01 05 2024 15 03 07 09 42 PM", PerfectBackup.dateToString(time));
	}

	@Test
	void commandsRefuseSendersWithoutPermissionAndWrongArguments() throws Exception {
		start();
		for (String command : List.of("backups", "backup", "restore"))
			assertEquals("[PerfectBackup] Sorry, you don't have the permission to use this.", run(nobody, command));

		assertEquals("[PerfectBackup] No backup has been created yet.", run(op, "backups"));
		new File(backups, "only").mkdir();
		assertEquals("[PerfectBackup] Invalid page number, must be a positive number.", run(op, "backups one"));
		assertEquals("[PerfectBackup] Invalid page number, it is out of range.", run(op, "backups 2"));

		assertEquals("[PerfectBackup] Invalid backup id, must be a positive number.", run(op, "restore one"));
		// 3000000000 is above the int maximum 2147483647, so it is out of range and not merely
		// missing.
		assertEquals("[PerfectBackup] Invalid backup id, it is out of range.", run(op, "restore 3000000000"));
		assertEquals("[PerfectBackup] Invalid backup id, it does not exist.", run(op, "restore 2"));
		run(op, "restore 1");
		// The backup is deleted between the request and the confirmation, so the restore fails and
		// the plug-in stays enabled.
		new File(backups, "only").delete();
		assertEquals("[PerfectBackup] Error while restoring backup, please check the logs.", run(op, "restore"));
		assertTrue(PerfectBackup.plugin.isEnabled());

		new File("server.properties").delete();
		// With server.properties gone, createBackup returns false.
		assertFalse(PerfectBackup.createBackup());
	}
}
