/*
 * Copies the HTMLPRINT print-form directory from the source version's data path to the target
 * version's. The copy is skipped with a warning when the source has no such directory, or when the
 * target already has one and force is false. Otherwise the whole directory is copied with
 * copyDirWithPermissions. This configurator reports itself as always configured and optional, and
 * it adds nothing to the configuration state.
 */
package serviceimpl.tools.versionconfiguration;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;

import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.InstallationConfigurationState;

import serviceimpl.tools.report.ActionReport;
import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;

/**
 * Configure Print Forms
 */
public class PrintFormsConfigurator extends ConfiguratorBase {

    @Inject
    protected DaletVersionDirectoryUtils versionDirUtils;

    /**
     * Guice fills versionDirUtils through this constructor and through field injection; both write
     * the same field.
     */
    @Inject
    public PrintFormsConfigurator(DaletVersionDirectoryUtils versionDirUtils) {
        this.versionDirUtils = versionDirUtils;
    }

    @Override
    public ActionReport configureVersion(long id, long fromVersion, boolean force) {
        ActionReport report = new ActionReport();
        try {
            final String HTML_PRINTFORMS_DIR_NAME = "HTMLPRINT";
            // The separator is a literal backslash, so these paths follow Windows conventions.
            File sourceVersionTemplateDir = new File(versionDirUtils.getVersionDataPath(fromVersion) + "\\" + HTML_PRINTFORMS_DIR_NAME);
            File destVersionTemplateDir = new File(versionDirUtils.getVersionDataPath(id) + "\\" + HTML_PRINTFORMS_DIR_NAME);

            // A missing source is not an error: the report gets only a warning and nothing is
            // copied.
            if (!sourceVersionTemplateDir.exists()) {
                report.addWarnItem("[Print Forms Configurator] - HTML Print Forms does not exist in source version at location (" +
                        sourceVersionTemplateDir.getAbsolutePath() + ") No HTML Print forms will be copied");
                return report;
            }

            // With force set, the copy proceeds onto the existing target; without it, existing
            // print forms are left as they are.
            if (destVersionTemplateDir.exists() && !force) {
                report.addWarnItem("[Print Forms Configurator] - HTML Print forms already exists in target directory '" +
                        destVersionTemplateDir.getAbsolutePath() + "' No HTML print forms will be copied , if you want to overwrite existing configuraiton please choose 'copy configuration' " +
                        "again and select 'yes' to override existing configuration ");
                return report;
            }

            report.addInfoItem("[Print Forms Configurator] - Copying html print forms from " + sourceVersionTemplateDir.getAbsolutePath() + " to " + destVersionTemplateDir.getAbsolutePath());
            DaletVersionDirectoryUtils.copyDirWithPermissions(sourceVersionTemplateDir.getAbsolutePath(), destVersionTemplateDir.getAbsolutePath());
            report.addInfoItem("[Print Forms Configurator] - Done copying print forms");
        } catch (IllegalInstallationStateException e) {
            report.addErrorItem("[Print Forms Configurator] Could not configure version (" + id + ") from version (" + fromVersion + ") (IllegalInstallationStateException) because of the followig error : " + e.getMessage(), e);
        } catch (IOException e) {
            report.addErrorItem("[Print Forms Configurator] Could not configure version (" + id + ") from version (" + fromVersion + ") (IOException) because of the followig error : " + e.getMessage(), e);
        }
        return report;
    }

    @Override
    public boolean isVersionConfigured(long id) throws OperationFailedException {
        // No check is made, so this step never marks a version as incomplete.
        return true;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }

    /**
     * Leaves configurationState unchanged.
     */
    @Override
    public void fillVersionConfigurationState(InstallationConfigurationState configurationState, long id, String daletVersion) throws OperationFailedException {
    }
}
