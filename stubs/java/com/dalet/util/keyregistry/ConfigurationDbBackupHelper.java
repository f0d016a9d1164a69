// Stand-in for the maker's configuration-database backup helper (com.dalet.util.keyregistry.ConfigurationDbBackupHelper); written for this build.
package com.dalet.util.keyregistry;

import com.dalet.util.keyregistry.exceptions.ConfigurationDbBackupException;
import com.dalet.util.keyregistry.exceptions.ConfigurationDbCorruptedException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds and activates a version's configuration database,
 * {@code <dataDir>\.configurations\DaletConfigurations.db}. Backups lie next to it, named
 * {@code DaletConfigurations.db.<anything>.bak} (or {@code DaletConfigurations.db.bak}).
 */
public class ConfigurationDbBackupHelper {

	private static final Logger logger = LoggerFactory.getLogger(ConfigurationDbBackupHelper.class);

	static final String CONFIGURATIONS_DIR = ".configurations";
	static final String DB_FILE_NAME = "DaletConfigurations.db";
	private static final String BACKUP_SUFFIX = ".bak";
	private static final byte[] SQLITE_HEADER = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

	private ConfigurationDbBackupHelper() {
	}

	/**
	 * The newest (by modification time) of the database and its backups; the reference path
	 * itself, which may not exist, when there is neither.
	 */
	public static String getMostRecentDbPath(String referenceDbFilePath) throws IOException {
		Path reference = Paths.get(referenceDbFilePath);
		Path newest = Files.isRegularFile(reference) ? reference : null;
		Path backup = newestBackup(reference);
		if (backup != null && (newest == null
				|| Files.getLastModifiedTime(backup).compareTo(Files.getLastModifiedTime(newest)) > 0)) {
			newest = backup;
		}
		return newest == null ? referenceDbFilePath : newest.toString();
	}

	/**
	 * Makes sure {@code <dataDir>\.configurations} exists and holds a usable database: a missing or
	 * damaged one is restored from the newest backup. Returns the database path (the file may still
	 * be missing when there is no backup either).
	 */
	public static Path activateConfigurationDb(String dataDir)
			throws ConfigurationDbCorruptedException, IOException, ConfigurationDbBackupException {
		Path folder = Paths.get(dataDir, CONFIGURATIONS_DIR);
		Files.createDirectories(folder);
		Path db = folder.resolve(DB_FILE_NAME);
		boolean present = Files.isRegularFile(db);
		boolean damaged = present && !looksLikeSqlite(db);
		if (present && !damaged) {
			return db;
		}
		Path backup = newestBackup(db);
		if (backup == null) {
			if (damaged) {
				throw new ConfigurationDbCorruptedException("Configuration database " + db
						+ " is not an SQLite database and there is no backup to restore");
			}
			logger.debug("No configuration database and no backup in {}", folder);
			return db;
		}
		if (!looksLikeSqlite(backup)) {
			throw new ConfigurationDbBackupException("Backup " + backup + " is not an SQLite database");
		}
		try {
			Files.copy(backup, db, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new ConfigurationDbBackupException("Could not restore " + db + " from " + backup, e);
		}
		logger.info("Configuration database {} restored from backup {}", db, backup);
		return db;
	}

	/**
	 * Folder and name are split at the last '\\' or '/', as Windows paths take either.
	 */
	private static Path newestBackup(Path db) throws IOException {
		String path = db.toString();
		int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		Path folder = sep < 0 ? Paths.get(".") : Paths.get(sep == 0 ? path.substring(0, 1) : path.substring(0, sep));
		if (!Files.isDirectory(folder)) {
			return null;
		}
		String prefix = path.substring(sep + 1) + ".";
		Path newest = null;
		try (DirectoryStream<Path> files = Files.newDirectoryStream(folder)) {
			for (Path file : files) {
				String name = file.getFileName().toString();
				if (name.regionMatches(true, 0, prefix, 0, prefix.length())
						&& name.toLowerCase(Locale.ROOT).endsWith(BACKUP_SUFFIX) && Files.isRegularFile(file)
						&& (newest == null
								|| Files.getLastModifiedTime(file).compareTo(Files.getLastModifiedTime(newest)) > 0)) {
					newest = file;
				}
			}
		}
		return newest;
	}

	/**
	 * An empty file is a valid, empty SQLite database; anything else must start with the SQLite
	 * header.
	 */
	private static boolean looksLikeSqlite(Path file) throws IOException {
		if (Files.size(file) == 0) {
			return true;
		}
		byte[] header = new byte[SQLITE_HEADER.length];
		try (InputStream in = Files.newInputStream(file)) {
			return in.readNBytes(header, 0, header.length) == header.length && Arrays.equals(header, SQLITE_HEADER);
		}
	}
}
