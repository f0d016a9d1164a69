/*
 * Copies the IntegrationGateway1.5 configuration of one installed version into another.
 * configureVersion builds the config directory path under each version's installation path and
 * creates the target directory when needed. It then copies the .xml and .cfg files of the config
 * directory, and of its Devices subdirectory, through copyFilesWithReport. Problems go into the
 * returned ActionReport rather than being thrown: a source directory that cannot be listed stops
 * the run with one error item, while a single failed file adds an error and the loop moves on.
 * isVersionConfigured and fillVersionConfigurationState read the version's data directory through
 * VersionConfigurationTools.
 */
package serviceimpl.tools.versionconfiguration;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.google.inject.Inject;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.InstallationConfigurationState;

import serviceimpl.tools.VersionConfigurationTools;
import serviceimpl.tools.report.ActionReport;

public class MosSettingsConfigurator extends ConfiguratorBase {

    private Logger logger = LoggerFactory.getLogger(MosSettingsConfigurator.class);
    private VersionConfigurationTools versionConfigurationTools;

    @Inject
    public MosSettingsConfigurator(VersionConfigurationTools versionConfigurationTools) {
        this.versionConfigurationTools = versionConfigurationTools;
    }

    @Override
    public ActionReport configureVersion(long id, long fromVersion, boolean force) {
        logger.debug("[MosSettingsConfigurator]  - Started, configuring version " + id + " from version " + fromVersion);

        ActionReport report = new ActionReport();
        // Copying a version onto itself is refused with a warning, so the source and target config
        // directories never coincide.
        if (id != fromVersion) {
            try {
                File targetDir;
                targetDir = new File(
                    versionDirUtils.getVersionInstallationPath(id) + "\\bin\\java\\IntegrationGateway1.5\\config");
                // forceMkdir also creates missing parents, and throws an IOException if a plain
                // file stands at that path; that exception lands in the catch below.
                if (!targetDir.exists()) {
                    FileUtils.forceMkdir(targetDir);
                }
                File sourceDir = new File(versionDirUtils.getVersionInstallationPath(fromVersion)
                                          + "\\bin\\java\\IntegrationGateway1.5\\config");
                report.addInfoItem("[MosSettingsConfigurator] - Copying Mos settings from " + sourceDir.getAbsolutePath() + " to " + targetDir.getAbsolutePath());
                // The top-level copy runs first; if its listing fails, the IOException leaves the
                // try block and the Devices copy never runs.
                copyFilesWithReport(id, sourceDir, targetDir.getAbsolutePath(), new AllConfigFilesFilter(), force, report);
                // Devices is copied with the same filter. A source version without a Devices
                // directory makes copyFilesWithReport throw, which becomes one error item after
                // the top-level files were already copied.
                copyFilesWithReport(id, new File(sourceDir, "Devices"), new File(targetDir, "Devices").getAbsolutePath(), new AllConfigFilesFilter(), force, report);
                report.addInfoItem("[MosSettingsConfigurator] - Done Copying Mos settings ");
            } catch (Exception e) {
                report.addErrorItem(
                    "[MosSettingsConfigurator] Could not configure version " + id + ". Error: " + e.getMessage(), e);
            }
        } else {
            report.addWarnItem(
                "[MosSettingsConfigurator] Version " + id + " was not configured (source and target versions are equal)");
        }
        return report;
    }

    @Override
    public boolean isVersionConfigured(long id) {
        boolean ans = false;
        // Any exception is logged and reported as not configured, because ans keeps its false
        // default.
        try {
            File versionDir = new File(versionDirUtils.getVersionDataPath(id));
            ans = versionConfigurationTools.hasValidConfigFiles(versionDir);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return ans;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }

    @Override
    public void fillVersionConfigurationState(InstallationConfigurationState configurationState, long id, String daletVersion) throws OperationFailedException {
        try {
            File daletDataPath = versionDirUtils.detectDataDir(id);
            configurationState.setExistConfigIni(versionConfigurationTools.hasValidConfigIni(daletDataPath));
            configurationState.setExistDaletServiceXml(versionConfigurationTools.hasValidDaletServiceXml(daletDataPath));
            configurationState.setExistDaletSoftwareXml(versionConfigurationTools.hasValidDaletSoftwareXml(daletDataPath));
        } catch (Exception e) {
            // Every failure is wrapped, so the caller gets one checked exception carrying the
            // version id.
            throw new OperationFailedException("[DaletSoftwareXmlConfigurator] Could not fill configuration state report for version " + id + ": " + e.getMessage(), e);
        }
    }

    /**
     * Lists sourceDir through the filter and hands each match to the inherited copy, with the
     * target path and the force flag. listFiles returns null when sourceDir is missing or is not a
     * directory; that case becomes an IOException for the caller. Per-file IOExceptions are
     * instead recorded in report, so the remaining files are still tried.
     */
    private void copyFilesWithReport(long id, File sourceDir, String targetDir, FilenameFilter filenameFilter, boolean force, ActionReport report) throws IOException {
        File[] files = sourceDir.listFiles(filenameFilter);

        logger.debug("[MosSettingsConfigurator]  Listing files in source directory :" + sourceDir.getAbsolutePath());
        logger.debug("[MosSettingsConfigurator]  Files are (Before filtering) :" + Arrays.toString(sourceDir.listFiles()));
        logger.debug("[MosSettingsConfigurator]  Files are (After filtering) :" + Arrays.toString(files));
        if (files == null) {
            throw new IOException("[MosSettingsConfigurator] Source dir " + sourceDir + " does not exist, or not a directory. Exists: " + sourceDir.exists() + ", isDirectory: " + sourceDir.isDirectory());
        }

        for (File file : files) {
            try {
                copy(targetDir, file, force);
            } catch (IOException e) {
                report.addErrorItem("[MosSettingsConfigurator] Could not copy file: " + file + ", to: " + targetDir + ", while configuring version " + id + ". Error: " + e.getMessage(), e);
            }
        }
    }

    private class AllConfigFilesFilter implements FilenameFilter {

        private static final String XML_SUFFIX = ".xml";
        private static final String CFG_SUFFIX = ".cfg";

        @Override
        public boolean accept(File dir, String name) {
            // Matching ignores case: 'Gateway.XML' lowers to 'gateway.xml' and is accepted, while
            // 'notes.txt' and 'a.cfg.bak' are rejected because only the final suffix counts.
            String lowerCase = name.toLowerCase();

            return lowerCase.endsWith(XML_SUFFIX) || lowerCase.endsWith(CFG_SUFFIX);
        }
    }
}
