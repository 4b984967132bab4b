package me.au2001.PerfectBackup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

// Restores, zips and removes backups with the JDK alone, so that it also runs from the plug-in jar while the server
// is stopped.
public class BackupRestorer {

	// Restores the backup args[0], a .zip or a folder, into the folder args[1]; with args[2] "true", files that
	// already exist there are replaced.
	public static void main(String[] args) throws IOException {

		if (args.length < 2) {
			System.out.println("Usage: java -cp <plug-in jar> me.au2001.PerfectBackup.BackupRestorer <backup> <folder> [true]");
			return;
		}

		Path backup = new File(args[0]).toPath(), folder = new File(args[1]).toPath();
		boolean replace = args.length > 2 && args[2].equals("true");

		if (Files.isDirectory(backup)) {
			try (Stream<Path> paths = Files.walk(backup)) {
				for (Path path : (Iterable<Path>) paths::iterator) {
					Path to = folder.resolve(backup.relativize(path).toString());
					if (Files.isDirectory(path)) Files.createDirectories(to);
					else if (replace || !Files.exists(to)) Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}

		} else try (ZipInputStream zip = new ZipInputStream(new FileInputStream(backup.toFile()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				Path to = folder.resolve(entry.getName());
				Files.createDirectories(entry.isDirectory() ? to : to.getParent());
				if (!entry.isDirectory() && (replace || !Files.exists(to))) Files.copy(zip, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	// Writes the zip "to" holding the files of "file", each named by its path from the folder itself (contentsOnly)
	// or from the folder's parent, after the prefix when there is one.
	public static void zipFile(String prefix, File file, String to, boolean contentsOnly) throws IOException {

		Path root = contentsOnly ? file.toPath() : file.toPath().getParent();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(to)); Stream<Path> paths = Files.walk(file.toPath())) {
			for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry((prefix == null ? "" : prefix) + root.relativize(path).toString().replace(File.separatorChar, '/')));
				Files.copy(path, zip);
				zip.closeEntry();
			}
		}
	}

	// Deletes a file or a whole folder; a path that names nothing is left alone.
	public static void removeFile(File file) {

		File[] children = file.listFiles();
		if (children != null) for (File child : children) removeFile(child);
		file.delete();
	}
}
