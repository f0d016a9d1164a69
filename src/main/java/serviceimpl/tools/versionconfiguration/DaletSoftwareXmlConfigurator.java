/*
 * Puts a DaletSoftware.xml file into the data directory of a target version. When an active
 * installation exists and the source version holds a valid file, configureVersion merges it into
 * the target file, or copies it when the target has none. Otherwise it asks
 * VersionConfigurationTools to generate a new file. The merge parses both files with
 * DaletSoftwareXmlTool and matches process types by name. It carries the source's deploy decision
 * onto matching target types, appends source-only types and writes the result back over the
 * target. isVersionConfigured and fillVersionConfigurationState delegate validation to
 * VersionConfigurationTools, and the configurator is mandatory.
 */
package serviceimpl.tools.versionconfiguration;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.InstallationConfigurationState;

import serviceimpl.tools.DaletSoftwareXmlTool;
import serviceimpl.tools.VersionConfigurationTools;
import serviceimpl.tools.report.ActionReport;

public class DaletSoftwareXmlConfigurator extends ConfiguratorBase {

    public static final Logger logger = LoggerFactory.getLogger(DaletSoftwareXmlConfigurator.class);

    private VersionConfigurationTools versionConfigurationTools;

    @Inject
    public DaletSoftwareXmlConfigurator(VersionConfigurationTools versionConfigurationTools) {
        this.versionConfigurationTools = versionConfigurationTools;
    }

    @Override
    public ActionReport configureVersion(long toVersion, long fromVersion, boolean force) {
        ActionReport report = new ActionReport();
        // Equal versions end here with a warning, before any path is resolved or any file is
        // touched.
        if (toVersion == fromVersion) {
            report.addWarnItem("[DaletSoftwareXmlConfigurator] Version " + toVersion + " was not configured (source and target versions are equal)");
            return report;
        }
        try {
            File toDaletSoftwareXmlFile = new File(this.versionDirUtils.getVersionDataPath(toVersion), "DaletSoftware.xml");
            File fromDaletSoftwareXmlFile = new File(this.versionDirUtils.getVersionDataPath(fromVersion), "DaletSoftware.xml");
            // The check uses the source data directory, the parent of the source file. When it
            // fails, a new file is generated only if force is set or the target directory lacks a
            // valid one.
            if (daletSoftwareCanBeTakenFromOtherVersionDir(toVersion, fromVersion, fromDaletSoftwareXmlFile.getParentFile())) {
                if (toDaletSoftwareXmlFile.exists()) {
                    mergeNewDaletSoftwareXmlWithOld(fromDaletSoftwareXmlFile, toDaletSoftwareXmlFile);
                } else {
                    copyFile(fromDaletSoftwareXmlFile, toDaletSoftwareXmlFile);
                }
            } else
                createConfigFilesIfNeeded(toDaletSoftwareXmlFile.getParentFile(), force, report);
        } catch (Exception e) {
            // Any failure, including XML parse or write errors from the merge, becomes one error
            // item; the exception is not rethrown.
            report.addErrorItem("[DaletSoftwareXmlConfigurator] Could not copy/create config files for version:" + toVersion, e);
        }
        return report;
    }

    /**
     * Reached only when the target is absent: an empty file is created first, and failure to
     * create it raises IOException before any copy.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException
    {
        if (!destFile.exists()) {
            if (!destFile.createNewFile()) {
                throw new IOException(String.format("Can not create destination file [%s]", destFile.getAbsolutePath()));
            }
        }
        FileUtils.copyFile(sourceFile, destFile);
    }

    @Override
    public boolean isVersionConfigured(long id) {
        boolean ans = false;
        File versionDir = null;
        try {
            versionDir = new File(this.versionDirUtils.getVersionDataPath(id));
            // Any exception, including a path resolution failure, is logged and the version is
            // reported as not configured.
            ans = versionConfigurationTools.hasValidConfigFiles(versionDir);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ans;
    }

    @Override
    public boolean isMandatory() {
        return true;
    }


    @Override
    public void fillVersionConfigurationState(InstallationConfigurationState configurationState, long id, String daletVersion) throws OperationFailedException {
        try {
            // The three checks run in order and each flag is set right after its check. If a later
            // check throws, the earlier flags stay set while the failure is rethrown as
            // OperationFailedException.
            File daletDataPath = this.versionDirUtils.detectDataDir(id);

            boolean existConfigIni = versionConfigurationTools.hasValidConfigIni(daletDataPath);
            configurationState.setExistConfigIni(existConfigIni);

            boolean existDaletServiceXml = versionConfigurationTools.hasValidDaletServiceXml(daletDataPath);
            configurationState.setExistDaletServiceXml(existDaletServiceXml);

            boolean existDaletSoftwareXml = versionConfigurationTools.hasValidDaletSoftwareXml(daletDataPath);
            configurationState.setExistDaletSoftwareXml(existDaletSoftwareXml);
        } catch (Exception e) {
            throw new OperationFailedException(String.format("[DaletSoftwareXmlConfigurator] Could not fill configuration state report for version [%s]: %s",
                    id, e.getMessage()),
                e);
        }
    }

    private boolean daletSoftwareCanBeTakenFromOtherVersionDir(long toVersion, long fromVersion, File fromVersionDir) {
        // Short-circuit order: without an active installation the source file is not even
        // validated.
        return this.versionDirUtils.existsActiveInstallation()
               && (fromVersion != toVersion)
               && versionConfigurationTools.hasValidDaletSoftwareXml(fromVersionDir);
    }

    private void createConfigFilesIfNeeded(File dir, boolean force, ActionReport res) {
        // force regenerates the file even when a valid one already exists; success adds an info
        // item and an IOException adds an error item.
        boolean needToCreateFiles = force || !versionConfigurationTools.hasValidDaletSoftwareXml(dir);
        if (!needToCreateFiles)
            return;
        try {
            versionConfigurationTools.createDaletSoftwareFile(dir);
            res.addInfoItem("Config DaletSoftware.xml generated at:" + dir);
        } catch (IOException e) {
            res.addErrorItem("Could not create new DaletSoftware.xml at path:" + dir, e);
        }
    }

    private void mergeNewDaletSoftwareXmlWithOld(File source, File target) throws IOException {

        DaletSoftwareXmlTool daletSoftwareXmlTool = new DaletSoftwareXmlTool();

        DaletSoftwareXmlTool.DaletTypes sourceDaletTypes = daletSoftwareXmlTool.parseDaletSoftwareXml(source);
        DaletSoftwareXmlTool.DaletTypes targetDaletTypes = daletSoftwareXmlTool.parseDaletSoftwareXml(target);


        List<DaletSoftwareXmlTool.ProcessType> sourceProcessTypes = sourceDaletTypes.getListType().getProcessTypes();
        List<DaletSoftwareXmlTool.ProcessType> targetProcessTypes = targetDaletTypes.getListType().getProcessTypes();

        // The map holds the same objects as the target list, so setting a deployment mode through
        // the map changes the target document that is later serialized.
        Map<String, DaletSoftwareXmlTool.ProcessType> targetProcessTypeMap = generateTargetProcessTypeMap(targetProcessTypes);

        // Target types with no deployment mode get "1"; this runs before source types are
        // appended, so an appended source type keeps a null mode.
        setDaletSoftwareXmlMissingFields(targetProcessTypes);

        for (DaletSoftwareXmlTool.ProcessType sourceProcessType : sourceProcessTypes) {
            DaletSoftwareXmlTool.ProcessType targetProcessType = targetProcessTypeMap.get(sourceProcessType.getName());

            if (targetProcessType != null) {
                // A source mode of null or "1" sets the target to "1"; any other value, for
                // example "0", sets it to "0".
                if (sourceProcessTypeShouldDeploy(sourceProcessType)) {
                    targetProcessType.setDeploymentMode("1");
                } else {
                    targetProcessType.setDeploymentMode("0");
                }
            } else {
                logger.debug("adding new process type to {} : {}", target.getAbsolutePath(), sourceProcessType.getName());
                // Source-only types are appended unchanged and target-only types are kept, so the
                // merge removes no process type.
                targetDaletTypes.getListType().getProcessTypes().add(sourceProcessType);
            }
        }

        daletSoftwareXmlTool.sirializeDaletSoftwareXmlFile(targetDaletTypes, target);
    }

    private boolean sourceProcessTypeShouldDeploy(DaletSoftwareXmlTool.ProcessType sourceProcessType) {
        return sourceProcessType.getDeploymentMode() == null || sourceProcessType.getDeploymentMode().equals("1");
    }

    private void setDaletSoftwareXmlMissingFields(List<DaletSoftwareXmlTool.ProcessType> targetProcessTypes) {
        for (DaletSoftwareXmlTool.ProcessType targetProcessType : targetProcessTypes) {
            if (targetProcessType.getDeploymentMode() == null) {
                targetProcessType.setDeploymentMode("1");
            }
        }
    }

    private Map<String, DaletSoftwareXmlTool.ProcessType> generateTargetProcessTypeMap(List<DaletSoftwareXmlTool.ProcessType> targetProcessTypes) {
        Map<String, DaletSoftwareXmlTool.ProcessType> res = new HashMap<>();
        for (DaletSoftwareXmlTool.ProcessType targetProcessType : targetProcessTypes) {
            // On duplicate names the later process type replaces the earlier one, so only the last
            // of them receives the source's deployment mode.
            res.put(targetProcessType.getName(), targetProcessType);
        }
        return res;
    }
}
