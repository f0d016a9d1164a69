/*
 * Undoable step that deactivates the data directory of a revision by renaming the active data
 * directory back to the revision's data directory. Undo recreates the active data junction. It
 * mirrors ActivateDataDirOperation, without the shortcut step.
 */
package serviceimpl.tools.rollback.versionactivation;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import serviceimpl.tools.rollback.UndoableOperation;
import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;

public class DeactivateDataDirOperation implements UndoableOperation
{
    private static final Logger logger = LoggerFactory.getLogger(DeactivateDataDirOperation.class);

    private DaletVersionDirectoryUtils versionDirUtils;
    private long revisionId;

    public DeactivateDataDirOperation(DaletVersionDirectoryUtils versionDirUtils, long revisionId)
    {
        this.versionDirUtils = versionDirUtils;
        this.revisionId = revisionId;
    }

    @Override
    public Object doOperation() throws OperationFailedException
    {

        try
        {
            versionDirUtils.renameActiveVersionDataDirToVersionDataDir(revisionId);
        }
        catch (Exception e)
        {
            String msg = "unable to rename from active data directory to inactive. versionId: " +
                    revisionId + ", error: " + e.getMessage();

            logger.error(msg, e);
            throw new OperationFailedException(e);
        }
        return null;
    }

    @Override
    public void undoOperation() throws OperationFailedException
    {
        // Undo recreates the active version data junction for the same revision.
        try
        {
            versionDirUtils.createActiveVersionDataJunction(revisionId);
        }
        catch (IOException e)
        {
            String msg = "Rollback failure!!! unable to rollback from inactive version data directory to activate dir. versionId: " +
                    revisionId + ", error: " + e.getMessage();

            logger.error(msg, e);
            throw new OperationFailedException(e);
        }

    }

}
