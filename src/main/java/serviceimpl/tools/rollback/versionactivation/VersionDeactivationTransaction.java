/*
 * Builds the operations that deactivate one version. With a share utility, the bin and data shares
 * are removed first. The bin and data directories are then deactivated, and the active registry
 * key is renamed back to the version-specific name. run adds a step after the base transaction: it
 * removes the active-version junctions. If that throws IOException, it renames the active bin and
 * data directories back to the directories for versionId. versionDirUtils and versionId are stored
 * only for this follow-up in run.
 */
package serviceimpl.tools.rollback.versionactivation;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import serviceimpl.tools.VersionRegistryTools;
import serviceimpl.tools.rollback.Transaction;
import serviceimpl.tools.rollback.UndoableOperation;
import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;

import tools.dalletinstallationinfofileutils.versioninfo.BadDaletInstallationInfoFileException;
import tools.nettools.DirectoryShareUtils;

public class VersionDeactivationTransaction extends Transaction{
    private static final Logger logger = LoggerFactory.getLogger(VersionDeactivationTransaction.class);
    private final DaletVersionDirectoryUtils versionDirUtils;
    private final long versionId;
    
    /**
     * The fields are assigned after super, because the operation list must be passed to the
     * superclass first. The version string is not used.
     */
    public VersionDeactivationTransaction(DaletVersionDirectoryUtils versionDirUtils, VersionRegistryTools registryTools,
			DirectoryShareUtils shareUtils, long versionId, String version,String activeVersionBinShareName, boolean is64) throws FileNotFoundException, BadDaletInstallationInfoFileException
	{
		super(Arrays.asList(new UndoableOperation[]{
			new UnShareBinDirOperation(versionDirUtils,shareUtils,activeVersionBinShareName),
                        new UnShareDataDirOperation(versionDirUtils,shareUtils),
			new DeactivateBinDirOperation(versionDirUtils,versionId),
                        new DeactivateDataDirOperation(versionDirUtils,versionId),
			new RenameRegistryOperation(registryTools.getDaletKeyAtLocalMachine(is64),registryTools.buildDaletKeyNameAtLocalMachine(versionId,is64),
                    versionDirUtils.fileInfoToVersionDescriptorFunction.transform(versionDirUtils.getVersionFileInfo(versionId)))}), 
                "Deactivation Of Version "+versionId);
                this.versionId=versionId;
                this.versionDirUtils=versionDirUtils;
	}
    
        /**
         * This constructor takes no share utility and leaves out both unshare steps; run still
         * performs the junction step afterwards.
         */
        public VersionDeactivationTransaction(DaletVersionDirectoryUtils versionDirUtils, VersionRegistryTools registryTools,
			long versionId, String version, boolean is64) throws FileNotFoundException, BadDaletInstallationInfoFileException
	{
		super(Arrays.asList(new UndoableOperation[]{
			new DeactivateBinDirOperation(versionDirUtils,versionId),
                        new DeactivateDataDirOperation(versionDirUtils,versionId),
			new RenameRegistryOperation(registryTools.getDaletKeyAtLocalMachine(is64),registryTools.buildDaletKeyNameAtLocalMachine(versionId,is64),
                    versionDirUtils.fileInfoToVersionDescriptorFunction.transform(versionDirUtils.getVersionFileInfo(versionId)))}), 
                    "Deactivation Of Version "+versionId);
                this.versionId=versionId;
                this.versionDirUtils=versionDirUtils;
	}
    
    @Override
    public void run() throws OperationFailedException {
        // If super.run() throws OperationFailedException, the exception propagates and junction
        // removal is skipped. Failures of junction removal and of the fallback renames are only
        // logged, so run otherwise returns normally.
        super.run();
        try {
            versionDirUtils.removeActiveVersionJunctions();
        } catch (IOException ex) {
            logger.error("run", ex);
            try {
                // The bin directory is renamed before the data directory. An exception from the
                // first rename skips the second, because both share one catch block.
                versionDirUtils.renameActiveVersionToVersionDir(versionId);
                versionDirUtils.renameActiveVersionDataDirToVersionDataDir(versionId);
            } catch (Exception e) {
                logger.error("run", e);
            }
        }
    }
}
