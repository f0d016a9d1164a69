/*
 * Builds the operations that make one version active. The version's bin directory is activated,
 * then its data directory. Its version-specific registry key is renamed to the fixed active key
 * name. The first constructor then shares the bin and data directories. The second takes no share
 * utility and leaves out both share steps.
 */
package serviceimpl.tools.rollback.versionactivation;

import java.io.FileNotFoundException;
import java.util.Arrays;

import serviceimpl.tools.VersionRegistryTools;
import serviceimpl.tools.rollback.Transaction;
import serviceimpl.tools.rollback.UndoableOperation;
import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;

import tools.dalletinstallationinfofileutils.versioninfo.BadDaletInstallationInfoFileException;
import tools.nettools.DirectoryShareUtils;

public class VersionActivationTransaction extends Transaction{

	/**
	 * The version string is not used; toIs64 selects which registry key variant is renamed. The
	 * version file info is read in this constructor, so its exceptions occur before any operation
	 * runs. The shares are added last, after the directories and registry key are already active.
	 */
	public VersionActivationTransaction(DaletVersionDirectoryUtils versionDirUtils, VersionRegistryTools registryTools,
			DirectoryShareUtils shareUtils, long versionId,String version, String activeVersionBinShareName, boolean toIs64) throws FileNotFoundException, BadDaletInstallationInfoFileException
	{
		super(Arrays.asList(new UndoableOperation[]{
			new ActivateBinDirOperation(versionDirUtils, versionId),
                        new ActivateDataDirOperation(versionDirUtils, versionId),
			new RenameRegistryOperation(registryTools.buildDaletKeyNameAtLocalMachine(versionId,toIs64),registryTools.getDaletKeyAtLocalMachine(toIs64),
                    versionDirUtils.fileInfoToVersionDescriptorFunction.transform(versionDirUtils.getVersionFileInfo(versionId))),
			new ShareBinDirOperation(versionDirUtils, shareUtils, activeVersionBinShareName),
                        new ShareDataDirOperation(versionDirUtils, shareUtils)}), 
                "Activation Of Version "+versionId);
	}
        
        /**
         * Without a DirectoryShareUtils, activation changes only directories and the registry, and
         * no shares are created.
         */
        public VersionActivationTransaction(DaletVersionDirectoryUtils versionDirUtils, VersionRegistryTools registryTools,
			long versionId,String version, boolean toIs64) throws FileNotFoundException, BadDaletInstallationInfoFileException
	{
		super(Arrays.asList(new UndoableOperation[]{
			new ActivateBinDirOperation(versionDirUtils, versionId),
                        new ActivateDataDirOperation(versionDirUtils, versionId),
			new RenameRegistryOperation(registryTools.buildDaletKeyNameAtLocalMachine(versionId,toIs64),registryTools.getDaletKeyAtLocalMachine(toIs64),
                    versionDirUtils.fileInfoToVersionDescriptorFunction.transform(versionDirUtils.getVersionFileInfo(versionId)))}), 
                "Activation Of Version "+versionId);
	}
}
