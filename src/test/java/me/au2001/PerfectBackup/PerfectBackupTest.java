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

	static final File backups = new File("plugins/PerfectBackup/backups");

	// A player that keeps what it is sent, without colour codes; without op it has no permission.
	static class Sender implements Player {
		final boolean op;
		final List<String> messages = new CopyOnWriteArrayList<String>();
		String kicked;

		Sender(boolean op) { this.op = op; }
		public boolean hasPermission(String name) { return op; }
		public void sendMessage(String message) { messages.add(message.replaceAll("\u00a7.", "")); }
		public void kickPlayer(String message) { kicked = message.replaceAll("\u00a7.", ""); }
	}

	final Sender op = new Sender(true), nobody = new Sender(false);

	@BeforeEach
	void serverFolder() throws IOException {
		Bukkit.shutdown();
		File server = new File("").getAbsoluteFile();
		assertEquals("server", server.getName());
		FileUtils.cleanDirectory(server);
		write("server.jar", "server.properties", "ops.json", "whitelist.json", "bukkit.yml", "commands.yml", "logs/latest.log",
				"world/level.dat", "world_nether/level.dat");
	}

	// Each file holds its own path.
	static void write(String... files) throws IOException {
		for (String file : files) FileUtils.write(new File(file), file, UTF_8);
	}

	static String read(String file) throws IOException {
		return FileUtils.readFileToString(new File(file), UTF_8);
	}

	// Writes the default config.yml with each pair of texts replaced, then loads the plug-in.
	static void start(String... replacements) throws Exception {
		String config = IOUtils.resourceToString("/config.yml", UTF_8);
		for (int i = 0; i < replacements.length; i += 2) config = config.replace(replacements[i], replacements[i + 1]);
		FileUtils.write(new File("plugins/PerfectBackup/config.yml"), config, UTF_8);
		Bukkit.enable(PerfectBackupTest.class.getClassLoader());
	}

	static void tick(int ticks) {
		for (int i = 0; i < ticks; i++) BukkitRunnable.tick();
	}

	// Runs a command line as the server's console does, and gives the last answer.
	static String run(Sender sender, String line) {
		Bukkit.dispatch(sender, line);
		return sender.messages.get(sender.messages.size() - 1);
	}

	// Waits for the answer of a task off the main thread that starts with the text.
	static String await(Sender sender, String start) throws InterruptedException {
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

		start("interval: 1 d", "interval: 2 s");
		tick(39);
		assertEquals(0, backups.list().length);
		tick(1);
		assertEquals(1, backups.list().length);

		Bukkit.shutdown();
		start("interval: 1 d", "interval: 2 x");
		assertTrue(BukkitRunnable.tasks.isEmpty());
	}
}
