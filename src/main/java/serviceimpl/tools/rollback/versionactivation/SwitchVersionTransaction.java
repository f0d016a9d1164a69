/*
 * Builds the ordered list of operations that switches the active version from one version id to
 * another, and hands it to Transaction with a description naming both ids. The bin and data shares
 * are removed first. The old bin directory is then deactivated and the new one activated, and the
 * same is done for the data directories. Next the old version's registry key is renamed from the
 * active name to its version-specific name, and the new version's key is renamed into the active
 * name. The first constructor then shares bin and data again. The second never re-shares and can
 * leave out the unsharing.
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

public class SwitchVersionTransaction extends Transaction{

	/**
	 * The fromVersion and toVersion strings are not used; the ids and bitness flags choose the
	 * directories and registry keys. getVersionFileInfo runs here, so its FileNotFoundException or
	 * BadDaletInstallationInfoFileException is thrown before any operation runs.
	 */
	public SwitchVersionTransaction(DaletVersionDirectoryUtils versionDirUtils, VersionRegistryTools registryTools,
			DirectoryShareUtils shareUtils, long fromVersionId, long toVersionId, String fromVersion, String toVersion, String activeVersionBinShareName, boolean fromIs64, boolean toIs64) throws FileNotFoundException, BadDaletInstallationInfoFileException
	{
		// The two RenameRegistryOperation entries mirror each other: the first moves
		// fromVersionId's key from the fixed active name to its version-built name, and the second
		// moves toVersionId's key from its version-built name to the active name.
		super(Arrays.asList(new UndoableOperation[]{
			new UnShareBinDirOperation(versionDirUtils,shareUtils,activeVersionBinShareName),
			new UnShareDataDirOperation(versionDirUtils,shareUtils),
			new DeactivateBinDirOperation(versionDirUtils,fromVersionId),
			new ActivateBinDirOperation(versionDirUtils,toVersionId),
			new DeactivateDataDirOperation(versionDirUtils,fromVersionId),
			new ActivateDataDirOperation(versionDirUtils, toVersionId),
			new RenameRegistryOperation(registryTools.getDaletKeyAtLocalMachine(fromIs64),registryTools.buildDaletKeyNameAtLocalMachine(fromVersionId,fromIs64),
                    versionDirUtils.fileInfoToVersionDescriptorFunction.transform(versionDirUtils.getVersionFileInfo(fromVersionId))),
			new RenameRegistryOperation(registryTools.buildDaletKeyNameAtLocalMachine(toVersionId,toIs64),registryTools.getDaletKeyAtLocalMachine(toIs64),
                    versionDirUtils.fileInfoToVersionDescriptorFunction.transform(versionDirUtils.getVersionFileInfo(toVersionId))),
			new ShareBinDirOperation(versionDirUtils, shareUtils, activeVersionBinShareName),
                        new ShareDataDirOperation(versionDirUtils, shareUtils)}), "Switch Active Version from "+fromVersionId+" to "+toVersionId);
	}

        
    public SwitchVersionTransaction(DaletVersionDirectoryUtils versionDirUtils, VersionRegistryTools registryTools,
			DirectoryShareUtils shareUtils, long fromVersionId, long toVersionId, String fromVersion, String toVersion, 
            String activeVersionBinShareName, boolean fromIs64, boolean toIs64, boolean unShare) throws FileNotFoundException, BadDaletInstallationInfoFileException
	{
		// When unShare is false, the first two array slots hold null instead of unshare
		// operations. This constructor never appends share operations at the end.
		super(Arrays.asList(new UndoableOperation[]{
			unShare ? new UnShareBinDirOperation(versionDirUtils,shareUtils,activeVersionBinShareName) : null,
			unShare ? new UnShareDataDirOperation(versionDirUtils,shareUtils) : null,
			new DeactivateBinDirOperation(versionDirUtils,fromVersionId),
			new ActivateBinDirOperation(versionDirUtils,toVersionId),
			new DeactivateDataDirOperation(versionDirUtils,fromVersionId),
			new ActivateDataDirOperation(versionDirUtils, toVersionId),
			new RenameRegistryOperation(registryTools.getDaletKeyAtLocalMachine(fromIs64),registryTools.buildDaletKeyNameAtLocalMachine(fromVersionId,fromIs64),
                    versionDirUtils.fileInfoToVersionDescriptorFunction.transform(versionDirUtils.getVersionFileInfo(fromVersionId))),
			new RenameRegistryOperation(registryTools.buildDaletKeyNameAtLocalMachine(toVersionId,toIs64),registryTools.getDaletKeyAtLocalMachine(toIs64),
                    versionDirUtils.fileInfoToVersionDescriptorFunction.transform(versionDirUtils.getVersionFileInfo(toVersionId)))}), 
                "Switch Active Version from "+fromVersionId+" to "+toVersionId);
	}
    
}
