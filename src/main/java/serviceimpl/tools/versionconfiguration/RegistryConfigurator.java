/*
 * Copies a version's Dalet registry data from one installed version to another; each side may be
 * kept in the Windows registry or in a SQLite file. configureVersion resolves the local-machine
 * key of both versions. copyRegWithReport then opens a KeyRegistryWrapper per version and picks
 * the route by backend pair: every pair involving SQLite runs the external
 * RegistryDaletToSQLite.exe through cmd, and any other pair merges keys in process. addSummaryItem
 * reads the same report afterwards to add a closing error or info item. isVersionConfigured and
 * fillVersionConfigurationState only test whether the version's local-machine key exists.
 */
package serviceimpl.tools.versionconfiguration;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.InstallationConfigurationState;

import serviceimpl.tools.KeyRegistryWrapper;
import serviceimpl.tools.VersionRegistryTools;
import serviceimpl.tools.report.ActionReport;

public class RegistryConfigurator extends ConfiguratorBase {
    public static final Logger logger = LoggerFactory.getLogger(RegistryConfigurator.class);
    /**
     * Root key used on the SQLite side of a copy, in place of the version-specific key.
     */
    private static final String DALET_ACTIVE_VERSION_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Dalet";
    private static final String SOURCE_KEY = "--source-key";
    private static final String TARGET_KEY = "--target-key";
    private VersionRegistryTools registryTools;

    @Inject
    public RegistryConfigurator(VersionRegistryTools registryTools) {
        this.registryTools = registryTools;
    }

    @Override
    public ActionReport configureVersion(long id, long fromVersion, boolean force) {
        ActionReport report = new ActionReport();
        // Equal source and target versions are refused with a warning.
        if (id != fromVersion) {
            try {
                // Both keys are resolved with the SQLite flag false, giving their Windows-registry
                // form. The SQLite routes below use only the Windows-side key and use the root key
                // for the SQLite side.
                String fromMachineKey = registryTools.getDaletKeyAtLocalMachine(fromVersion, versionDirUtils.is64(fromVersion), false);
                String toMachineKey = registryTools.getDaletKeyAtLocalMachine(id, versionDirUtils.is64(id), false);
                // copyRegWithReport records its own failures in report and returns false in that
                // case, so addSummaryItem sees those errors.
                boolean didCopy = copyRegWithReport(id, fromVersion, fromMachineKey, toMachineKey, force, report);
                addSummaryItem(id, fromVersion, report, didCopy);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                report.addErrorItem("[RegistryConfigurator] Could configure registry for version " + id + ", from version " + fromVersion, e);
            }
        } else {
            report.addWarnItem("[RegistryConfigurator] Version " + id + " was not configured (source and target versions are equal)");
        }

        return report;
    }

    @Override
    public boolean isVersionConfigured(long id) {
        boolean ans = false;
        // try-with-resources closes the wrapper. Here the key form follows this version's own
        // backend via isSQLRegistry, unlike configureVersion, which always passes false.
        try (KeyRegistryWrapper keyRegistry = new KeyRegistryWrapper(registryTools.getDaletInstallationDescriptor(id))) {
            ans = keyRegistry.keyExists(registryTools.getDaletKeyAtLocalMachine(id, versionDirUtils.is64(id), keyRegistry.isSQLRegistry()));
        } catch (Exception e) {
            // Any exception is logged and yields false.
            logger.error(e.getMessage(), e);
        }

        return ans;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }

    @Override
    public void fillVersionConfigurationState(InstallationConfigurationState configurationState, long version, String daletVersion) throws OperationFailedException {

        // Only OK or MISSING_BOTH are produced here: OK when the local-machine key exists, and
        // MISSING_BOTH when it does not or when any exception occurs.
        InstallationConfigurationState.RegistryStatus ans = InstallationConfigurationState.RegistryStatus.MISSING_BOTH;
        try (KeyRegistryWrapper keyRegistry = new KeyRegistryWrapper(registryTools.getDaletInstallationDescriptor(version));) {

            boolean localMachineKeyExists = keyRegistry.keyExists(registryTools.getDaletKeyAtLocalMachine(version, versionDirUtils.is64(version), keyRegistry.isSQLRegistry()));

            if (localMachineKeyExists) {
                ans = InstallationConfigurationState.RegistryStatus.OK;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            ans = InstallationConfigurationState.RegistryStatus.MISSING_BOTH;
        }
        configurationState.setExistRegistryKeys(ans);
    }

    /**
     * Copies fromKey of fromVersion into toKey of toVersion and returns whether a copy ran. Both
     * wrappers are opened first so that their backends decide the route, and they are closed when
     * the try ends. Every exception, including a failed utility run, is logged along with the
     * captured tool output and added to report, and the result stays false.
     */
    private boolean copyRegWithReport(long toVersion, long fromVersion, String fromKey, String toKey, boolean force, ActionReport report) {
        boolean didCopy = false;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PumpStreamHandler sends both stdout and stderr of the child process into outputStream,
        // which is only ever logged.
        PumpStreamHandler streamHandler = new PumpStreamHandler(outputStream);
        try (KeyRegistryWrapper sourceKeyRegistry = new KeyRegistryWrapper(registryTools.getDaletInstallationDescriptor(fromVersion));
             KeyRegistryWrapper targetKeyRegistry = new KeyRegistryWrapper(registryTools.getDaletInstallationDescriptor(toVersion))) {

            CommandLine startUtilityCmd = new CommandLine("cmd");
            startUtilityCmd.addArgument("/C", false);
            // The relative path resolves against the process working directory, so the utility is
            // found only when the batches folder sits under it.
            Path path = FileSystems.getDefault().getPath("batches\\RegistryDaletToSQLite.exe");
            // Passing true lets commons-exec quote the argument when it contains spaces.
            startUtilityCmd.addArgument(path.toAbsolutePath().toString(), true);
            // DefaultExecutor treats any non-zero exit value as failure and throws, so didCopy is
            // set only after a successful run.
            DefaultExecutor executor = new DefaultExecutor();
            executor.setStreamHandler(streamHandler);
            // Check if we need to copy registry or DB
            if (sourceKeyRegistry.isWinRegistry() && targetKeyRegistry.isSQLRegistry()) {

                logger.info("[RegistryConfigurator] Copying WindowsRegistry -> SQLiteRegistry...");
                // Arguments are not yet set. Set source registry and key.

                startUtilityCmd.addArgument("--source-winreg", false);

                // Source key
                startUtilityCmd.addArgument(SOURCE_KEY, false);
                // Source is this version's Windows key; quoting keeps a key containing spaces as a
                // single argument.
                startUtilityCmd.addArgument(fromKey, true);

                // Destination DataBase
                startUtilityCmd.addArgument("--target-sqlite", false);
                startUtilityCmd.addArgument(targetKeyRegistry.getPathToDbFile(), true);

                // Target key is the same as the root key.
                startUtilityCmd.addArgument(TARGET_KEY, false);
                startUtilityCmd.addArgument(DALET_ACTIVE_VERSION_KEY, true);

                //merge-if-not-in-target
                startUtilityCmd.addArgument("--merge");
                // The value after --merge is the inverse of force: force=false gives '--merge
                // true', and force=true gives '--merge false'.
                startUtilityCmd.addArgument(String.valueOf(!force));
                logger.debug("[RegistryConfigurator] RegistryDaletToSQLite command line arguments: " + Arrays.toString(startUtilityCmd.getArguments()));
                // Blocks until the utility exits, so the output logged on the next line is
                // complete.
                executor.execute(startUtilityCmd);
                logger.debug("[RegistryConfigurator] RegistryDaletToSQLite command output: " + outputStream.toString());
                didCopy = true;
            } else if (sourceKeyRegistry.isSQLRegistry() && targetKeyRegistry.isWinRegistry()) {
                logger.info("[RegistryConfigurator] Copying SQLiteRegistry -> WindowsRegistry...");
                // Arguments are not yet set. Set source registry and key.

                startUtilityCmd.addArgument("--source-sqlite", false);
                // Source DataBase

                startUtilityCmd.addArgument(sourceKeyRegistry.getPathToDbFile(), true);
                startUtilityCmd.addArgument(SOURCE_KEY, false);

                // Source key is the same as the root key.
                startUtilityCmd.addArgument(DALET_ACTIVE_VERSION_KEY, true);

                // Destination registry
                startUtilityCmd.addArgument("--target-winreg", false);
                startUtilityCmd.addArgument(TARGET_KEY, false);
                // Target is this version's Windows key, while the SQLite source is read from the
                // root key.
                startUtilityCmd.addArgument(toKey, true);

                //merge-if-not-in-target
                startUtilityCmd.addArgument("--merge");
                startUtilityCmd.addArgument(String.valueOf(!force));
                logger.debug("[RegistryConfigurator] RegistryDaletToSQLite command line arguments: " + Arrays.toString(startUtilityCmd.getArguments()));
                executor.execute(startUtilityCmd);
                logger.debug("[RegistryConfigurator] RegistryDaletToSQLite command output: " + outputStream.toString());
                didCopy = true;
            } else if (sourceKeyRegistry.isSQLRegistry() && targetKeyRegistry.isSQLRegistry()) {
                logger.info("[RegistryConfigurator] Copying SQLiteRegistry -> SQLiteRegistry...");

                // Arguments are not yet set. Set source registry and key.

                startUtilityCmd.addArgument("--source-sqlite", false);
                // Source DataBase
                startUtilityCmd.addArgument(sourceKeyRegistry.getPathToDbFile(), true);
                startUtilityCmd.addArgument(SOURCE_KEY, false);
                // Source key
                startUtilityCmd.addArgument(DALET_ACTIVE_VERSION_KEY, true);

                // Destination DataBase
                startUtilityCmd.addArgument("--target-sqlite", false);
                startUtilityCmd.addArgument(targetKeyRegistry.getPathToDbFile(), true);

                // Destination key
                startUtilityCmd.addArgument(TARGET_KEY, false);
                // Both SQLite sides use the root key, so the key strings resolved in
                // configureVersion play no part in this route.
                startUtilityCmd.addArgument(DALET_ACTIVE_VERSION_KEY, true);

                //merge-if-not-in-target
                startUtilityCmd.addArgument("--merge");
                startUtilityCmd.addArgument(String.valueOf(!force));
                logger.debug("[RegistryConfigurator] RegistryDaletToSQLite command line arguments: " + Arrays.toString(startUtilityCmd.getArguments()));
                executor.execute(startUtilityCmd);
                logger.debug("[RegistryConfigurator] RegistryDaletToSQLite command output: " + outputStream.toString());
                didCopy = true;
            } else {

                // Taken for every backend pair the three checks above do not match.
                logger.info("[RegistryConfigurator] Copying WindowsRegistry -> WindowsRegistry...");
                // If key does not exist in target (or we're forcing) and it does exist in source, copy over.
                if ((force || !sourceKeyRegistry.keyExists(toKey)) && sourceKeyRegistry.keyExists(fromKey)) {
                    // mergeKeys is called on the source wrapper with both keys. It runs only when
                    // fromKey exists and either force is set or toKey is absent; otherwise didCopy
                    // stays false.
                    sourceKeyRegistry.mergeKeys(fromKey, toKey);
                    didCopy = true;
                    logger.debug("[RegistryConfigurator] Copied key '{}' to '{}'", fromKey, toKey);
                }
            }
        } catch (Exception e) {

            logger.debug("[RegistryConfigurator] Failed to copy data from registry to Db!");
            // Holds whatever the utility printed before it failed, or nothing if it never started.
            logger.debug("[RegistryConfigurator] RegistryDaletToSQLite command output: " + outputStream.toString());
            logger.error(e.getMessage(), e);
            report.addErrorItem("[RegistryConfigurator] Could not copy registry info from " + fromVersion + " to " + toVersion, e);
        }
        return didCopy;
    }

    private void addSummaryItem(long id, long fromVersion, ActionReport report, boolean didCopy) {
        // Checks the whole report, so an error recorded by copyRegWithReport turns the summary
        // into an error item with no exception attached. A run with no errors and no copy is
        // reported as having nothing missing.
        if (!report.getErrorList().isEmpty()) {
            report.addErrorItem("[RegistryConfigurator] Registry keys was not copied successfully from version " + fromVersion + " to version " + id, null);
        } else if (didCopy) {
            report.addInfoItem("[RegistryConfigurator] Registry keys copied from version " + fromVersion + " to version " + id + " successfully");
        } else {
            report.addInfoItem("[RegistryConfigurator] No registry key was copied to version " + id + ", no key was missing.");
        }
    }
}
