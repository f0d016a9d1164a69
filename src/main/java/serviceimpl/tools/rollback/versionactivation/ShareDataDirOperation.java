/*
 * Shares the active version's data directory as the final step of the activation and switch
 * transactions, but only when the active version's revision is below a fixed threshold.
 * doOperation reads the active installation descriptor and tests it with isSharing. On Windows 7
 * it rebuilds the DPShare share from a path held in the registry, then force-shares the active
 * data directory as DaletPlusData. On other systems it shares a fixed program folder as DPShare,
 * and only when that folder has to be created first. undoOperation removes only the DaletPlusData
 * share, and only on Windows 7.
 */
package serviceimpl.tools.rollback.versionactivation;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.IllegalInstallationStateException;

import serviceimpl.tools.KeyRegistryWrapper;
import serviceimpl.tools.rollback.UndoableOperation;
import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;

import tools.nettools.DirectoryShareUtils;

public class ShareDataDirOperation implements UndoableOperation {

    private static final Logger logger = LoggerFactory.getLogger(ShareDataDirOperation.class);
    private static final String DP_SHARE = "DPShare";
    /**
     * Exclusive upper bound: sharing runs only for revisions strictly below this value.
     */
    private static final long DALET_MAX_VERSION_WITH_DPSHARE_SUPPORT = 276665L; 
    private DirectoryShareUtils shareUtils;
    private DaletVersionDirectoryUtils versionDirUtils;

    ShareDataDirOperation(DaletVersionDirectoryUtils versionDirUtils, DirectoryShareUtils shareUtils) {
        this.shareUtils = shareUtils;
        this.versionDirUtils = versionDirUtils;
    }

    @Override
    public Object doOperation() throws OperationFailedException {
        try {
            DaletInstallationDescriptor daletActiveVersion = versionDirUtils.getActiveDaletInstallationFileInfo();
            // If the active installation cannot be found, the catch below logs it and returns
            // null, so the transaction is not failed by this step.
            if (isSharing(daletActiveVersion.getDaletVersion(), daletActiveVersion.getSelf())) { //Share data only if needed
                if (versionDirUtils.isWindows7()) {
                    onWindows7Sharing();
                } else {
                    onNonWindows7Sharing();
                }
            }
        } catch (IllegalInstallationStateException e) {
            logger.error("Dalet Active version didn't find: {}", e.getMessage());
        }
        return null;
    }

    /**
     * A version string longer than three characters is split on dots, and its last part is parsed
     * as the revision; a shorter string falls back to the revision argument. Example:
     * "5.2.3.276000" gives 276000, which is below 276665, so the result is true; "5.2" has length
     * 3, so the passed revision decides. A non-numeric last part makes parseLong throw
     * NumberFormatException, which is unchecked and escapes doOperation.
     */
    private boolean isSharing(String version, long revision) {
        boolean res = false;
        if (version.length() > 3) {
            String[] splits = version.split("\\.");//the last dot-separated part of the version is the revision
            res = Long.parseLong(splits[splits.length - 1]) < DALET_MAX_VERSION_WITH_DPSHARE_SUPPORT;
        } else {
            res = revision < DALET_MAX_VERSION_WITH_DPSHARE_SUPPORT;
        }
        logger.debug("isSharing version: {}  is: {}",version, res);
        return res;
    }

    /**
     * The registry path depends on bitness: x64 installs read the plain SOFTWARE key, others the
     * Wow6432Node key. If the descriptor lookup fails, regPath stays empty and the DPShare step is
     * skipped, but DaletPlusData is still shared. Only a failure to share DaletPlusData becomes an
     * OperationFailedException.
     */
    private void onWindows7Sharing() throws OperationFailedException {
        String regPath = "";
        try {
            if (versionDirUtils.getActiveDaletInstallationFileInfo().isX64()) {
                regPath = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Dalet\\DaletPlusServer";
            } else {
                regPath = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Dalet\\DaletPlusServer";
            }
        } catch (IllegalInstallationStateException e) {
            logger.error(e.getMessage(), e);
        }

        logger.debug("regPath is: {}", regPath);
        if (!regPath.isEmpty()) {
            unShareDPShareDirectory(regPath);
        }

        // The share is created on the physical directory that the virtual active-version data path
        // resolves to, not on the virtual path itself.
        File activeVersionDir = new File(versionDirUtils.constructDataPathForActiveVersionOnWindows7(0));
        File activeVersionPhysicalDir = versionDirUtils.convertVirtualPathToPhysical(activeVersionDir);
        try {
            shareUtils.forceShareDir(activeVersionPhysicalDir, "DaletPlusData");
            logger.debug("Active version data directory shared successfully.");
        } catch (IOException e) {
            logger.error("Unable to share active version data directory. Error: " + e.getMessage(), e);
            throw new OperationFailedException(e);
        }
    }

    /**
     * Sharing happens only when the fixed folder is missing and mkdirs succeeds; an existing
     * folder leaves the shares untouched. IOException is logged and not rethrown, so this branch
     * never fails the operation.
     */
    private void onNonWindows7Sharing() {
        String dpShare = "C:\\Program Files\\Dalet\\DaletPlus";
        File file = new File(dpShare);
        if (!file.exists()) {
            if (file.mkdirs()) {
                try {
                    reShareDPShareFolder(dpShare);
                } catch (IOException e) {
                    logger.error("reShareDPShareFolder", e);
                }
            }
        }
    }

    /**
     * The DPShare value is read from the given key and trimmed. The folder is created if missing;
     * the mkdirs result is only logged. Any existing DPShare share is removed, then the folder is
     * force-shared under that name. Try-with-resources closes the registry wrapper. Every
     * exception, including runtime ones, is logged and swallowed. A null or empty registry value
     * only logs an error.
     */
    private void unShareDPShareDirectory(String regPath) {
        try (KeyRegistryWrapper keyRegistry = new KeyRegistryWrapper(versionDirUtils.getActiveDaletInstallationFileInfo())) {
            String dpsharePath = keyRegistry.readRegistry(regPath, DP_SHARE);
            if (dpsharePath != null && !dpsharePath.isEmpty()) {
                dpsharePath = dpsharePath.trim();
                logger.debug("dpsharePath is: {}", dpsharePath);
                File shareFolder = new File(dpsharePath);
                logger.debug("dpsharePath file obj created");
                if (!shareFolder.exists()) {
                    logger.debug("dpsharePath not exists");
                    boolean created = shareFolder.mkdirs();
                    logger.debug(created ? "dpsharePath created" : "dpsharePath isn't created");
                } 

                logger.debug("unshare dpshare");
                shareUtils.unShareDirIfExists(DP_SHARE);
                logger.debug("forceShareDir dpshare");
                shareUtils.forceShareDir(shareFolder, DP_SHARE);
            } else {
                logger.error("dpsharePath is empty");
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Runs the same create, unshare and share sequence as unShareDPShareDirectory, but for a given
     * path. IOException from the share calls propagates to the caller instead of being swallowed
     * here.
     */
    private void reShareDPShareFolder(String dpSharePath) throws IOException {          
        String dpsharePath = dpSharePath;
        if (dpsharePath != null && !dpsharePath.isEmpty()) {
            dpsharePath = dpsharePath.trim();
            logger.debug("dpsharePath is: {}", dpsharePath);
            File shareFolder = new File(dpsharePath);
            logger.debug("dpsharePath file obj created");
            if (!shareFolder.exists()) {
                logger.debug("dpsharePath not exists");
                boolean created = shareFolder.mkdirs();
                logger.debug(created ? "dpsharePath created" : "dpsharePath isn't created");
            } 

            logger.debug("unshare dpshare");
            shareUtils.unShareDirIfExists(DP_SHARE);
            logger.debug("forceShareDir dpshare");
            shareUtils.forceShareDir(shareFolder, DP_SHARE);
        } else {
            logger.error("dpsharePath is empty");
        }
    }
    
    @Override
    public void undoOperation() throws OperationFailedException {
        // Undo does not remove the DPShare share that doOperation may have created. It also does
        // not check whether doOperation shared anything at all.
        if (!versionDirUtils.isWindows7()) //on windows 7 only
        {
            return;
        }

        try {
            shareUtils.unShareDirIfExists("DaletPlusData"); //Ignoring if not shared
        } catch (IOException e) {
            logger.error("Rollback failure!!! Unable to rollback from sharing active data directory to unsharing dir.", e);
            throw new OperationFailedException(e);
        }
    }
}
