/*
 * Removes the share of the active version's bin directory under a caller-supplied name, and on
 * undo recreates it only if it existed before. doOperation records in hasSharing whether the share
 * existed and then unshares. undoOperation therefore relies on doOperation having run first on the
 * same instance.
 */
package serviceimpl.tools.rollback.versionactivation;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import serviceimpl.tools.rollback.UndoableOperation;
import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;

import tools.nettools.DirectoryShareUtils;

public class UnShareBinDirOperation implements UndoableOperation {

    private static final Logger logger = LoggerFactory.getLogger(UnShareBinDirOperation.class);
    private DirectoryShareUtils shareUtils;
    private DaletVersionDirectoryUtils versionDirUtils;
    private boolean unShare;
    private final String activeVersionSharedName;
    private boolean hasSharing = false;

    public UnShareBinDirOperation(DaletVersionDirectoryUtils versionDirUtils, DirectoryShareUtils shareUtils, String activeVersionSharedName) {
        this.activeVersionSharedName = activeVersionSharedName;
        this.shareUtils = shareUtils;
        this.versionDirUtils = versionDirUtils;
        this.unShare = unShare;
    }

    @Override
    public Object doOperation() throws OperationFailedException {
        // Existence is recorded before unsharing. Unshare failures are logged and swallowed, so
        // the transaction continues.
        hasSharing = shareUtils.exists(activeVersionSharedName);
        try {
            shareUtils.unShareDirIfExists(activeVersionSharedName); //will succeed even if not shared
        } catch (Exception e) {
            logger.error("unable to un-share active version bin directory. error: {}", e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void undoOperation() throws OperationFailedException {
        // Unlike the data-directory undo, there is no Windows 7 check here. The share is rebuilt
        // on the physical directory behind the virtual active-version path. Any exception is
        // logged and never rethrown, so this undo does not throw.
        if (!hasSharing) {
            return; //nothing change in sharing
        }

        File activeVersionDir = new File(versionDirUtils.constructActiveVersionDirPath());
        File activeVersionPhysicalDir = versionDirUtils.convertVirtualPathToPhysical(activeVersionDir);
        try {
            shareUtils.forceShareDir(activeVersionPhysicalDir, activeVersionSharedName);
        } catch (Exception e) {
            logger.error("Rollback failure!!! unable to rollback from un-sharing active bin directory and sharing it again.", e);
        }
    }
}
