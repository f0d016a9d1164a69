/*
 * doOperation removes two shares, DaletPlusData and DpShare. Each is unshared in its own try
 * block, so a failure on the first still lets the second be attempted. Only the prior existence of
 * DaletPlusData is recorded, so undo can restore that share alone.
 */
package serviceimpl.tools.rollback.versionactivation;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import serviceimpl.tools.rollback.UndoableOperation;
import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;

import tools.nettools.DirectoryShareUtils;

/**
 * Removes the data shares of the active version. Undo shares the data
 * directory again on Windows 7 only.
 */
public class UnShareDataDirOperation implements UndoableOperation {

    private static final Logger logger = LoggerFactory.getLogger(UnShareDataDirOperation.class);
    public static final String DALET_PLUS_DATA = "DaletPlusData";
    public static final String DP_SHARE = "DpShare";
    private DirectoryShareUtils shareUtils;
    private DaletVersionDirectoryUtils versionDirUtils;
    private boolean unShare;
    private boolean hasSharing = false;

    public UnShareDataDirOperation(DaletVersionDirectoryUtils versionDirUtils, DirectoryShareUtils shareUtils) {
        this.shareUtils = shareUtils;
        this.versionDirUtils = versionDirUtils;
    }

    @Override
    public Object doOperation() throws OperationFailedException {
        // DpShare's prior state is not recorded, so undo never recreates DpShare.
        hasSharing = shareUtils.exists(DALET_PLUS_DATA);
        try {
            shareUtils.unShareDirIfExists(DALET_PLUS_DATA); //will succeed even if not shared        
        } catch (IOException e) {
            logger.error("unable to unshare active version data directory. error: " + e.getMessage(), e);
        }
        try {
            shareUtils.unShareDirIfExists(DP_SHARE); //will succeed even if not shared        
        } catch (IOException e) {
            logger.error("unable to unshare active version data directory. error: " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void undoOperation() throws OperationFailedException {
        // Undo returns early in two cases: when DaletPlusData was not shared before, and when the
        // system is not Windows 7. Otherwise it shares the physical directory behind the active
        // data path (index 0). IOException is logged and swallowed, so undo does not throw here
        // despite its signature.
        if (!hasSharing) {
            return; //nothing change in sharing
        }

        if (!versionDirUtils.isWindows7()) //on windows 7 only
        {
            return;
        }

        File activeVersionDir = new File(versionDirUtils.constructDataPathForActiveVersionOnWindows7(0));
        File activeVersionPhysicalDir = versionDirUtils.convertVirtualPathToPhysical(activeVersionDir);
        try {
            shareUtils.forceShareDir(activeVersionPhysicalDir, DALET_PLUS_DATA);
        } catch (IOException e) {
            logger.error("Rollback failure!!! unable to rollback from unsharing active data directory sharing it again.", e);
        }
    }
}
