/*
 * Gives callers one KeyRegistry front end, backed either by a per-version SQLite configuration
 * database or by the Windows registry. The descriptor constructor picks the backend with
 * useSQLiteStorage. For SQLite it finds the database file through getDbFile, which activates a
 * reference database when no recent copy exists. The second constructor opens a given database
 * file directly. Every read and write method delegates unchanged to the chosen backend, and close
 * releases only the SQLite backend, which is why the callers shown open instances in
 * try-with-resources or close them in a finally block.
 */
package serviceimpl.tools;

import com.dalet.util.keyregistry.ConfigurationDbBackupHelper;
import com.dalet.util.keyregistry.KeyRegistry;
import com.dalet.util.keyregistry.SQLiteRegistry;
import com.dalet.util.keyregistry.exceptions.ConfigurationDbBackupException;
import com.dalet.util.keyregistry.exceptions.ConfigurationDbCorruptedException;
import com.dalet.util.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.dalet.util.keyregistry.exceptions.DeletingRegKeyException;
import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.dalet.util.keyregistry.exceptions.RegKeyDoesNotExistException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;

public class KeyRegistryWrapper implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(KeyRegistryWrapper.class);
    /**
     * Lowest suffix for which a "4.0" installation uses SQLite storage; see useSQLiteStorage.
     */
    public static final long THRESHOLD_DALET_REVISION = 276729L;
    private final KeyRegistry keyRegistry;

    public KeyRegistryWrapper(DaletInstallationDescriptor installationDescriptor)
            throws IOException, SQLException, ConfigurationDbCorruptedException, ConfigurationDbBackupException {
        if (useSQLiteStorage(installationDescriptor)) {
            // getSelf() serves as the revision that names the data directory searched by
            // getDbFile.
            this.keyRegistry = new SQLiteRegistry(getDbFile(installationDescriptor.getSelf()).getAbsolutePath(), false);
            logger.debug("SQLite Key Repository for Version {} will be used!", installationDescriptor.getSelf());
        } else {
            this.keyRegistry = WindowsRegistry.getInstance();
            logger.debug("Windows Key Repository for Version {} will be used!", installationDescriptor.getSelf());
        }
    }

    /**
     * Opens SQLite storage at a known file; daletRevision appears only in the error message when
     * that file is missing.
     */
    public KeyRegistryWrapper(long daletRevision, File dbFile) throws FileNotFoundException, SQLException {
        if (!dbFile.exists()) {
            throw new FileNotFoundException(String.format("Couldn't find [DaletConfigurations.db] for Version [%s]", daletRevision));
        }
        this.keyRegistry = new SQLiteRegistry(dbFile.getAbsolutePath(), false);
    }

    /**
     * True only for prefix "4.0" with suffix 0 or at least THRESHOLD_DALET_REVISION. For example,
     * 4.0 with suffix 0 or 276729 uses SQLite, while 4.0 with 276728, or any other prefix, uses
     * the Windows registry.
     */
    public static boolean useSQLiteStorage(DaletInstallationDescriptor installationDescriptor) {
        logger.debug("DaletVersionPrefix = " + installationDescriptor.getDaletVersionPrefix());
        logger.debug("DaletVersionSuffix = " + installationDescriptor.getDaletVersionSuffix());
        if (installationDescriptor.getDaletVersionPrefix().equals("4.0") &&
                (installationDescriptor.getDaletVersionSuffix() == 0 ||
                        installationDescriptor.getDaletVersionSuffix() >= THRESHOLD_DALET_REVISION)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the expected path from the revision: 123456 gives
     * C:/ProgramData/Dalet/Data.123456/.configurations/DaletConfigurations.db. When that file is
     * missing, it switches to the DaletPlusData.123456 layout without checking that one.
     */
    private File getDbFile(long daletRevision)
            throws IOException, ConfigurationDbCorruptedException, ConfigurationDbBackupException {
        String dbFilePath = String.format("C:/ProgramData/Dalet/Data.%s/%s/%s", daletRevision,
                ".configurations", "DaletConfigurations.db");
        if (!new File(dbFilePath).exists()) {
            dbFilePath = String.format("C:/ProgramData/DaletPlusData.%s/%s/%s", daletRevision,
                    ".configurations", "DaletConfigurations.db");
        }

        // The path from getMostRecentDbPath is preferred. If that file is missing but the base
        // path exists, the reference database is activated instead; if neither exists,
        // FileNotFoundException is thrown.
        File dbFile = new File(ConfigurationDbBackupHelper.getMostRecentDbPath(dbFilePath));
        if (!dbFile.exists()) {
            if (Files.exists(Paths.get(dbFilePath))) {
                return new File(activateReferenceDb(dbFilePath));
            } else {
                throw new FileNotFoundException(
                        String.format("Couldn't find [DaletConfigurations.db] for Version [%s]", daletRevision));
            }
        }
        return dbFile;
    }

    /**
     * Two getParent calls climb from Data.123456/.configurations/DaletConfigurations.db up to the
     * Data.123456 directory, which is what activateConfigurationDb receives; the path it returns
     * becomes the database file.
     */
    private String activateReferenceDb(String dbFilePath) throws ConfigurationDbCorruptedException, IOException, ConfigurationDbBackupException {
        Path dataDir = Paths.get(dbFilePath).getParent().getParent();
        Path activeDbPath = ConfigurationDbBackupHelper.activateConfigurationDb(dataDir.toString());
        return activeDbPath.toString();
    }

    /**
     * Returns the empty string when the backend is the Windows registry.
     */
    public String getPathToDbFile() {
        if ((this.keyRegistry != null) && (this.keyRegistry instanceof SQLiteRegistry)) {
            return ((SQLiteRegistry) keyRegistry).getPathToDbFile();
        }
        return "";
    }

    public boolean isWinRegistry() {
        return this.keyRegistry instanceof WindowsRegistry;
    }

    public boolean isSQLRegistry() {
        return this.keyRegistry instanceof SQLiteRegistry;
    }

    /**
     * From here on each method forwards directly to the backend, so key path syntax, results and
     * thrown exceptions are those of the chosen KeyRegistry implementation.
     */
    public String readRegistry(String location, String key) throws RegKeyDoesNotExistException, IOException, InterruptedException {
        return keyRegistry.readRegistry(location, key);
    }

    public void modifyKey(String regPath, String key, String newValue) throws DeletingRegKeyException, CouldNotCreateRegKeyException {
        keyRegistry.modifyKey(regPath, key, newValue);
    }

    public void createKey(String regPath, String key, String newValue) throws CouldNotCreateRegKeyException {
        keyRegistry.createKey(regPath, key, newValue);
    }

    public void createValue(String regPath, String key, int type, String value) throws DeletingRegKeyException, CouldNotCreateRegKeyException {
        keyRegistry.createValue(regPath, key, type, value);
    }

    /**
     * copyKey, renameKeyIfExist and mergeKeys take source and target key paths, passed in that
     * order to the backend.
     */
    public void copyKey(String source, String target) throws IOException, InterruptedException, OperationFailedException, DeletingRegKeyException {
        keyRegistry.copyKey(source, target);
    }

    public List<String> getAllValueNamesInKey(String key) throws IOException, InterruptedException, OperationFailedException {
        return keyRegistry.getAllValueNamesInKey(key);
    }

    public void deleteKey(String key) throws DeletingRegKeyException, IOException, InterruptedException {
        keyRegistry.deleteKey(key);
    }

    public boolean keyExists(String key) throws IOException, InterruptedException {
        return keyRegistry.keyExists(key);
    }

    public void deleteKeyIfExist(String key) throws IOException, InterruptedException, OperationFailedException, DeletingRegKeyException {
        keyRegistry.deleteKeyIfExist(key);
    }

    public void renameKeyIfExist(String source, String target) throws IOException, InterruptedException, OperationFailedException, DeletingRegKeyException {
        keyRegistry.renameKeyIfExist(source, target);
    }

    /**
     * Reported by the backend, not derived from the descriptor's isX64 flag.
     */
    public boolean is64bit() throws IOException, InterruptedException {
        return keyRegistry.is64bit();
    }

    public void mergeKeys(String fromKey, String toKey) throws InterruptedException, OperationFailedException, IOException {
        keyRegistry.mergeKeys(fromKey, toKey);
    }

    /**
     * Only the SQLite backend is closed; the object obtained from WindowsRegistry.getInstance is
     * left untouched, so closing a Windows-backed wrapper does nothing.
     */
    @Override
    public void close() throws Exception {
        if ((this.keyRegistry != null) && (this.keyRegistry instanceof SQLiteRegistry)) {
            ((SQLiteRegistry) this.keyRegistry).close();
        }
    }
}
