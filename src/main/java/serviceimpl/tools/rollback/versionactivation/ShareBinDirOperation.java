/*
 * Undoable step that shares the physical directory behind the active version path under a given
 * share name. It does this only when the active installation's version, or its revision, is below
 * a fixed threshold. Sharing errors are logged and never thrown, so this step cannot make a
 * transaction roll back. Undo removes the share by name and also only logs failures.
 */
package serviceimpl.tools.rollback.versionactivation;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import serviceimpl.tools.rollback.UndoableOperation;
import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;

import tools.nettools.DirectoryShareUtils;

public class ShareBinDirOperation implements UndoableOperation
{
    private static final Logger logger = LoggerFactory.getLogger(ShareBinDirOperation.class);
    /**
     * Versions or revisions at or above this value are not shared.
     */
    private static final long DALET_MAX_VERSION_WITH_DPSHARE_SUPPORT = 276665;
    private DaletVersionDirectoryUtils versionDirUtils;
    private DirectoryShareUtils shareUtils;

    private final String activeVersionSharedName;

    public ShareBinDirOperation(DaletVersionDirectoryUtils versionDirUtils,
            DirectoryShareUtils shareUtils, String activeVersionSharedName)
    {
        this.activeVersionSharedName = activeVersionSharedName;
        this.shareUtils = shareUtils;
        this.versionDirUtils = versionDirUtils;
    }

    @Override
    public Object doOperation() throws OperationFailedException
    {

        // Both path steps run outside the try, so an exception thrown here escapes doOperation
        // unwrapped.
        File activeVersionDir = new File(versionDirUtils.constructActiveVersionDirPath());
        File activeVersionPhysicalDir = versionDirUtils
                .convertVirtualPathToPhysical(activeVersionDir);
        try
        {
            // The installation info is fetched twice, once for the version string and once for the
            // revision passed as the fallback.
            if(isSharing(versionDirUtils.getActiveDaletInstallationFileInfo().getDaletVersion()
            		,versionDirUtils.getActiveDaletInstallationFileInfo().getSelf())){
            	shareUtils.forceShareDir(activeVersionPhysicalDir, activeVersionSharedName);
            	logger.debug("Active version bin directory shared successfully.");
            }
            
        }
        catch (Exception e)
        {
            String msg = "unable to share active version bin directory. error: " + e.getMessage();
            logger.error(msg, e);
        }

        return null;
    }
    
    /**
     * Returns true when the version is below DALET_MAX_VERSION_WITH_DPSHARE_SUPPORT. Version
     * strings longer than three characters are judged by their last dot-separated segment; shorter
     * ones use the revision instead.
     */
    private boolean isSharing(String version,long revision){
    	
    	// For example, "1.2.276000" splits into 1, 2 and 276000, and since 276000 < 276665 the
    	// directory is shared. A non-numeric last segment throws NumberFormatException.
    	if(version.length() > 3){
    		String[] splits = version.split("\\.");
    		return (Long.parseLong(splits[splits.length-1]) < DALET_MAX_VERSION_WITH_DPSHARE_SUPPORT);
    	}else{
    		// For example, a version of "2.0" has length 3, so revision 300000 decides the result
    		// and gives false.
    		return revision <DALET_MAX_VERSION_WITH_DPSHARE_SUPPORT;
    	}
    }

    /**
     * we can ignore this operation if it should fail.
     */
    @Override
    public void undoOperation() throws OperationFailedException
    {
        try
        {
            shareUtils.unShareDirIfExists(activeVersionSharedName);
        }
        catch (Exception e)
        {
            logger.error("Rollback failure!!! unable to rollback from sharing active bin directory to unsharing dir.", e);
        }

    }
}
