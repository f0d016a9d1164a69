/*
 * Copies a version's Web Space configuration directory from the source version's data path to the
 * target's, always writing it under the name webspace-config. A source kept under the older name
 * WebSpaceData is used when webspace-config is absent; when neither exists, nothing happens. The
 * step is optional, always reports itself configured and adds nothing to the configuration state.
 */
package serviceimpl.tools.versionconfiguration;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.google.inject.Inject;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.InstallationConfigurationState;

import serviceimpl.tools.report.ActionReport;

/**
 * Configure Web Space data for the version.
 */
public class WebSpaceConfigurator extends ConfiguratorBase {
    private Logger logger = LoggerFactory.getLogger(WebSpaceConfigurator.class);
    public static final String WEB_SPACE_DATE_DIR_NAME = "webspace-config";
    private static final String WEB_SPACE_DATE_DIR_NAME_OLD = "WebSpaceData";

    /**
     * Takes no dependencies of its own; versionDirUtils is used as inherited from
     * ConfiguratorBase.
     */
    @Inject
    public WebSpaceConfigurator() {
    }

    @Override
    public ActionReport configureVersion(long id, long fromVersion, boolean force) {
        logger.debug("[WebSpaceConfigurator]  - Started, configuring version " + id + " from version " + fromVersion);

        ActionReport report = new ActionReport();
        if (id != fromVersion) {
            try {
                File sourceDir = new File(versionDirUtils.getVersionDataPath(fromVersion), WEB_SPACE_DATE_DIR_NAME);
                if (!sourceDir.exists()) {
                    logger.debug("[WebSpaceConfigurator]  - No webspace-config directory for the source version. Checking for WebSpaceData");
                    // fall back to old designation "WebSpaceData"
                    sourceDir = new File(versionDirUtils.getVersionDataPath(fromVersion), WEB_SPACE_DATE_DIR_NAME_OLD);
                    if (!sourceDir.exists()) {
                        logger.debug("[WebSpaceConfigurator]  - No Web Space data for the source version. Skipping.");
                        // A source with no Web Space data returns an empty report, with no warning
                        // and no error.
                        return report;
                    }
                }
                // The target always uses the new name, so a WebSpaceData source ends up as
                // webspace-config in the target.
                File targetDir = new File(versionDirUtils.getVersionDataPath(id), WEB_SPACE_DATE_DIR_NAME);

                // An existing target is deleted first whether or not force is set, so files that
                // exist only in the target do not survive.
                if (targetDir.exists()) {
                    FileUtils.deleteDirectory(targetDir);
                }
                // Passing true keeps the source files' last-modified dates.
                FileUtils.copyDirectory(sourceDir, targetDir, true);

            } catch (Exception e) {
                // Any exception, whether from path lookup, delete or copy, becomes one error item.
                report.addErrorItem("[WebSpaceConfigurator] Could not configure version " + id + ". Error: " + e.getMessage(), e);
            }
        } else {
            report.addWarnItem("[WebSpaceConfigurator] Version " + id + " was not configured (source and target versions are equal)");
        }
        return report;
    }

    @Override
    public boolean isVersionConfigured(long id) {
        // Every version counts as configured.
        return true;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }

    @Override
    public void fillVersionConfigurationState(InstallationConfigurationState configurationState, long id, String daletVersion) throws OperationFailedException {
    }
}
