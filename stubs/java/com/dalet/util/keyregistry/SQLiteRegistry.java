// Stand-in for the maker's SQLite-backed key registry (com.dalet.util.keyregistry.SQLiteRegistry); written for this build.
package com.dalet.util.keyregistry;

import com.dalet.util.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.dalet.util.keyregistry.exceptions.DeletingRegKeyException;
import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.dalet.util.keyregistry.exceptions.RegKeyDoesNotExistException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;

/**
 * A registry-like key/value store kept in one SQLite file (a version's DaletConfigurations.db).
 * <p>
 * Schema (created when missing):
 * <pre>
 * registry_keys(path TEXT PRIMARY KEY COLLATE NOCASE)            -- every key and each of its parents
 * registry_values(key_path TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, type TEXT, data TEXT,
 *                 PRIMARY KEY(key_path, name))                   -- type REG_SZ / REG_DWORD, name "" = default
 * </pre>
 * Paths are full registry paths with the root spelled out (HKLM becomes HKEY_LOCAL_MACHINE),
 * single backslashes and no trailing backslash; like the registry, they ignore case.
 */
public class SQLiteRegistry implements KeyRegistry, AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(SQLiteRegistry.class);

	private static final String STRING_TYPE = "REG_SZ";
	private static final String DWORD_TYPE = "REG_DWORD";
	private static final int DWORD_TYPE_ID = 1;

	private static final String CREATE_KEYS_TABLE = "CREATE TABLE IF NOT EXISTS registry_keys ("
			+ "path TEXT NOT NULL PRIMARY KEY COLLATE NOCASE)";
	private static final String CREATE_VALUES_TABLE = "CREATE TABLE IF NOT EXISTS registry_values ("
			+ "key_path TEXT NOT NULL COLLATE NOCASE, name TEXT NOT NULL COLLATE NOCASE, "
			+ "type TEXT NOT NULL, data TEXT, PRIMARY KEY (key_path, name))";
	private static final String INSERT_KEY = "INSERT OR IGNORE INTO registry_keys (path) VALUES (?)";
	private static final String KEY_EXISTS = "SELECT 1 FROM registry_keys WHERE path = ? "
			+ "UNION ALL SELECT 1 FROM registry_values WHERE key_path = ? LIMIT 1";
	private static final String SELECT_VALUE = "SELECT data FROM registry_values WHERE key_path = ? AND name = ?";
	private static final String SELECT_VALUE_NAMES = "SELECT name FROM registry_values WHERE key_path = ? ORDER BY rowid";
	private static final String UPSERT_VALUE = "INSERT INTO registry_values (key_path, name, type, data) "
			+ "VALUES (?, ?, ?, ?) ON CONFLICT (key_path, name) DO UPDATE SET type = excluded.type, data = excluded.data";
	private static final String UPDATE_VALUE = "UPDATE registry_values SET type = ?, data = ? WHERE key_path = ? AND name = ?";
	private static final String SUBTREE_KEYS = "SELECT path FROM registry_keys "
			+ "WHERE path = ? OR substr(path, 1, ?) = ? COLLATE NOCASE";
	private static final String SUBTREE_VALUES = "SELECT key_path, name, type, data FROM registry_values "
			+ "WHERE key_path = ? OR substr(key_path, 1, ?) = ? COLLATE NOCASE ORDER BY rowid";
	private static final String DELETE_SUBTREE_KEYS = "DELETE FROM registry_keys "
			+ "WHERE path = ? OR substr(path, 1, ?) = ? COLLATE NOCASE";
	private static final String DELETE_SUBTREE_VALUES = "DELETE FROM registry_values "
			+ "WHERE key_path = ? OR substr(key_path, 1, ?) = ? COLLATE NOCASE";

	private final String dbFilePath;
	private final boolean readOnly;
	private final Connection connection;

	/**
	 * Opens (read-write: creating the file, its folder and the schema when missing) or, with
	 * readOnly true, only opens an existing store.
	 */
	public SQLiteRegistry(String dbFilePath, boolean readOnly) throws FileNotFoundException, SQLException {
		this.dbFilePath = dbFilePath;
		this.readOnly = readOnly;
		File dbFile = new File(dbFilePath);
		if (readOnly) {
			if (!dbFile.isFile()) {
				throw new FileNotFoundException("Configuration database not found: " + dbFilePath);
			}
		} else {
			File parent = dbFile.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
				throw new FileNotFoundException("Could not create the folder of " + dbFilePath);
			}
		}
		SQLiteConfig config = new SQLiteConfig();
		config.setReadOnly(readOnly);
		config.setBusyTimeout(30000);
		this.connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilePath, config.toProperties());
		if (!readOnly) {
			try (Statement statement = connection.createStatement()) {
				statement.executeUpdate(CREATE_KEYS_TABLE);
				statement.executeUpdate(CREATE_VALUES_TABLE);
			} catch (SQLException e) {
				connection.close();
				throw e;
			}
		}
		logger.debug("SQLiteRegistry opened {} (read only: {})", dbFilePath, readOnly);
	}

	public String getPathToDbFile() {
		return dbFilePath;
	}

	@Override
	public synchronized String readRegistry(String keyPath, String valueName)
			throws RegKeyDoesNotExistException, IOException, InterruptedException {
		String key = normalizeKey(keyPath);
		try (PreparedStatement ps = connection.prepareStatement(SELECT_VALUE)) {
			ps.setString(1, key);
			ps.setString(2, valueName == null ? "" : valueName);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					String data = rs.getString(1);
					return data == null ? "" : data;
				}
			}
		} catch (SQLException e) {
			throw new IOException("Could not read " + keyPath + " keyName: " + valueName + " from " + dbFilePath, e);
		}
		throw new RegKeyDoesNotExistException(keyPath + " keyName: " + valueName);
	}

	@Override
	public synchronized void mergeKeys(String source, String target)
			throws IOException, InterruptedException, OperationFailedException {
		if (!keyExists(source)) {
			throw new OperationFailedException("SQLiteRegistry.mergeKeys->Source key doesn't exist: '" + source + "'");
		}
		try {
			inTransaction(() -> copySubtree(normalizeKey(source), normalizeKey(target)));
		} catch (SQLException e) {
			throw new OperationFailedException("SQLiteRegistry.mergeKeys-> could not merge " + source + " into " + target, e);
		}
		logger.debug("[SQLiteRegistry] MergeKeys: key '{}' merged into '{}'", source, target);
	}

	@Override
	public synchronized void copyKey(String source, String target)
			throws IOException, InterruptedException, OperationFailedException, DeletingRegKeyException {
		if (!keyExists(source)) {
			throw new OperationFailedException("SQLiteRegistry.copyKey->Source key doesn't exist: '" + source + "'");
		}
		String src = normalizeKey(source);
		String dst = normalizeKey(target);
		if (isSameOrBelow(src, dst)) {
			throw new OperationFailedException("SQLiteRegistry.copyKey-> cannot copy " + source + " into " + target);
		}
		if (keyExists(dst)) {
			logger.warn("SQLiteRegistry.copyKey->Target key already exists, deleting it first: {}", target);
			deleteKey(dst);
		}
		try {
			inTransaction(() -> copySubtree(src, dst));
		} catch (SQLException e) {
			throw new OperationFailedException("SQLiteRegistry.copyKey-> could not copy " + source + " to " + target, e);
		}
		if (!keyExists(dst)) {
			throw new OperationFailedException("SQLiteRegistry.copyKey-> could not copy " + source + " to " + target);
		}
		logger.debug("[SQLiteRegistry] CopyKey: key '{}' copied to '{}'", source, target);
	}

	@Override
	public synchronized void deleteKey(String key) throws DeletingRegKeyException, IOException, InterruptedException {
		if (!keyExists(key)) {
			throw new DeletingRegKeyException("Key doesn't exist: " + key);
		}
		String path = normalizeKey(key);
		try {
			inTransaction(() -> {
				deleteSubtree(DELETE_SUBTREE_VALUES, path);
				deleteSubtree(DELETE_SUBTREE_KEYS, path);
			});
		} catch (SQLException e) {
			logger.error("Can't delete key {}: {}", key, e.toString());
			throw new DeletingRegKeyException("Can't delete key: " + key);
		}
		logger.debug("[SQLiteRegistry] DeleteKey: key '{}' deleted", key);
	}

	@Override
	public synchronized int modifyKey(String keyPath, String valueName, String newValue)
			throws DeletingRegKeyException, CouldNotCreateRegKeyException {
		String key = normalizeKey(keyPath);
		String name = valueName == null ? "" : valueName;
		try (PreparedStatement ps = connection.prepareStatement(UPDATE_VALUE)) {
			ps.setString(1, STRING_TYPE);
			ps.setString(2, newValue == null ? "" : newValue);
			ps.setString(3, key);
			ps.setString(4, name);
			if (ps.executeUpdate() == 0) {
				throw new DeletingRegKeyException("Couldn't delete " + keyPath + " keyName " + valueName
						+ " while modifying it to new value: " + newValue + " (no such value)");
			}
			return 0;
		} catch (SQLException e) {
			logger.error("Could not modify {}\\{}: {}", keyPath, valueName, e.toString());
			throw new CouldNotCreateRegKeyException("Couldn't create " + keyPath + " keyName " + valueName + " value "
					+ newValue + " while modifying the key");
		}
	}

	@Override
	public synchronized int createKey(String keyPath, String valueName, String value)
			throws CouldNotCreateRegKeyException {
		try {
			String key = normalizeKey(keyPath);
			boolean keyOnly = valueName == null || valueName.isEmpty() || value == null || value.isEmpty();
			inTransaction(() -> {
				insertKeyWithParents(key);
				if (!keyOnly) {
					upsertValue(key, valueName, STRING_TYPE, value);
				}
			});
			return 0;
		} catch (SQLException | RuntimeException e) {
			throw new CouldNotCreateRegKeyException("Couldn't create " + keyPath + " keyName " + valueName + " value "
					+ value + ": " + e.getMessage());
		}
	}

	@Override
	public synchronized boolean keyExists(String key) throws IOException, InterruptedException {
		String path = normalizeKey(key);
		try (PreparedStatement ps = connection.prepareStatement(KEY_EXISTS)) {
			ps.setString(1, path);
			ps.setString(2, path);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		} catch (SQLException e) {
			throw new IOException("Could not look up key " + key + " in " + dbFilePath, e);
		}
	}

	@Override
	public synchronized void deleteKeyIfExist(String key)
			throws IOException, InterruptedException, DeletingRegKeyException {
		if (keyExists(key)) {
			deleteKey(key);
		}
	}

	@Override
	public synchronized void renameKeyIfExist(String source, String target)
			throws IOException, InterruptedException, OperationFailedException, DeletingRegKeyException {
		if (!keyExists(source)) {
			logger.debug("SQLiteRegistry.renameKeyIfExist-> key {} does not exist! Do nothing....", source);
			return;
		}
		copyKey(source, target);
		deleteKey(source);
		logger.debug("[SQLiteRegistry] RenameKey: key '{}' renamed to '{}'", source, target);
	}

	@Override
	public synchronized List<String> getAllValueNamesInKey(String key)
			throws IOException, InterruptedException, OperationFailedException {
		List<String> names = new ArrayList<>();
		try (PreparedStatement ps = connection.prepareStatement(SELECT_VALUE_NAMES)) {
			ps.setString(1, normalizeKey(key));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					names.add(rs.getString(1));
				}
			}
		} catch (SQLException e) {
			throw new OperationFailedException("Could not list the values of " + key, e);
		}
		return names;
	}

	@Override
	public boolean is64bit() {
		String arch = System.getenv("PROCESSOR_ARCHITECTURE");
		String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
		return (arch != null && arch.endsWith("64")) || (wow64Arch != null && wow64Arch.endsWith("64"));
	}

	@Override
	public synchronized int createValue(String keyPath, String valueName, int type, String value)
			throws DeletingRegKeyException, CouldNotCreateRegKeyException {
		try {
			String key = normalizeKey(keyPath);
			inTransaction(() -> {
				insertKeyWithParents(key);
				upsertValue(key, valueName == null ? "" : valueName, type == DWORD_TYPE_ID ? DWORD_TYPE : STRING_TYPE,
						value == null ? "" : value);
			});
			return 0;
		} catch (SQLException | RuntimeException e) {
			throw new CouldNotCreateRegKeyException("Couldn't create " + keyPath + " keyName " + valueName + " value "
					+ value + ": " + e.getMessage());
		}
	}

	@Override
	public synchronized void close() throws SQLException {
		if (!connection.isClosed()) {
			connection.close();
			logger.debug("SQLiteRegistry closed {}", dbFilePath);
		}
	}

	@Override
	public String toString() {
		return "SQLiteRegistry[" + dbFilePath + (readOnly ? ", read only]" : "]");
	}

	private interface SqlWork {
		void run() throws SQLException;
	}

	private void inTransaction(SqlWork work) throws SQLException {
		connection.setAutoCommit(false);
		try {
			work.run();
			connection.commit();
		} catch (SQLException | RuntimeException e) {
			connection.rollback();
			throw e;
		} finally {
			connection.setAutoCommit(true);
		}
	}

	private void insertKeyWithParents(String key) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(INSERT_KEY)) {
			int from = 0;
			while (true) {
				int slash = key.indexOf('\\', from);
				ps.setString(1, slash < 0 ? key : key.substring(0, slash));
				ps.executeUpdate();
				if (slash < 0) {
					break;
				}
				from = slash + 1;
			}
		}
	}

	private void upsertValue(String key, String name, String type, String data) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(UPSERT_VALUE)) {
			ps.setString(1, key);
			ps.setString(2, name);
			ps.setString(3, type);
			ps.setString(4, data);
			ps.executeUpdate();
		}
	}

	/**
	 * Copies the keys and values of the source subtree under the target, overwriting values of the
	 * same name.
	 */
	private void copySubtree(String src, String dst) throws SQLException {
		List<String> keys = new ArrayList<>();
		try (PreparedStatement ps = subtreeStatement(SUBTREE_KEYS, src); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				keys.add(rs.getString(1));
			}
		}
		List<String[]> values = new ArrayList<>();
		try (PreparedStatement ps = subtreeStatement(SUBTREE_VALUES, src); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				values.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) });
			}
		}
		insertKeyWithParents(dst);
		for (String key : keys) {
			insertKeyWithParents(dst + key.substring(src.length()));
		}
		for (String[] v : values) {
			String key = dst + v[0].substring(src.length());
			insertKeyWithParents(key);
			upsertValue(key, v[1], v[2], v[3]);
		}
	}

	private void deleteSubtree(String sql, String path) throws SQLException {
		try (PreparedStatement ps = subtreeStatement(sql, path)) {
			ps.executeUpdate();
		}
	}

	private PreparedStatement subtreeStatement(String sql, String path) throws SQLException {
		String prefix = path + "\\";
		PreparedStatement ps = connection.prepareStatement(sql);
		ps.setString(1, path);
		ps.setInt(2, prefix.length());
		ps.setString(3, prefix);
		return ps;
	}

	private static boolean isSameOrBelow(String key, String ancestor) {
		return key.equalsIgnoreCase(ancestor)
				|| key.toUpperCase(Locale.ROOT).startsWith(ancestor.toUpperCase(Locale.ROOT) + "\\");
	}

	/**
	 * Spells out the root (HKLM -> HKEY_LOCAL_MACHINE), collapses repeated backslashes and drops
	 * leading and trailing ones. A version's own store has no 32/64-bit views: ...\SOFTWARE\Wow6432Node\x
	 * is ...\SOFTWARE\x.
	 */
	static String normalizeKey(String key) {
		if (key == null) {
			throw new IllegalArgumentException("Registry key path is null");
		}
		StringBuilder path = new StringBuilder();
		for (String part : key.trim().split("\\\\+")) {
			if (part.isEmpty() || part.equalsIgnoreCase("Wow6432Node")
					&& path.toString().toUpperCase(Locale.ROOT).endsWith("\\SOFTWARE")) {
				continue;
			}
			if (path.length() == 0) {
				path.append(expandRoot(part));
			} else {
				path.append('\\').append(part);
			}
		}
		if (path.length() == 0) {
			throw new IllegalArgumentException("Empty registry key path");
		}
		return path.toString();
	}

	private static String expandRoot(String root) {
		switch (root.toUpperCase(Locale.ROOT)) {
		case "HKLM":
			return "HKEY_LOCAL_MACHINE";
		case "HKCU":
			return "HKEY_CURRENT_USER";
		case "HKCR":
			return "HKEY_CLASSES_ROOT";
		case "HKU":
			return "HKEY_USERS";
		case "HKCC":
			return "HKEY_CURRENT_CONFIG";
		default:
			return root.toUpperCase(Locale.ROOT).startsWith("HKEY_") ? root.toUpperCase(Locale.ROOT) : root;
		}
	}
}
