/*
 * Undoable step that deactivates the bin directory of a revision by renaming the active version
 * back to its revision directory. Undo recreates the active-version junction for the same
 * revision. It is the inverse of ActivateBinDirOperation, with its do and undo calls swapped.
 */
package serviceimpl.tools.rollback.versionactivation;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import serviceimpl.tools.rollback.UndoableOperation;
import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;

public class DeactivateBinDirOperation implements UndoableOperation
{
    private static final Logger logger = LoggerFactory.getLogger(DeactivateBinDirOperation.class);

    private DaletVersionDirectoryUtils versionDirUtils;
    private long revisionId;

    public DeactivateBinDirOperation(DaletVersionDirectoryUtils versionDirUtils, long revisionId)
    {
        this.versionDirUtils = versionDirUtils;
        this.revisionId = revisionId;
    }

    @Override
    public Object doOperation() throws OperationFailedException
    {
        try
        {
            // Only IOException is wrapped; other exceptions pass through unchanged.
            versionDirUtils.renameActiveVersionToVersionDir(revisionId);
        }
        catch (IOException e)
        {
            String msg = "unable to rename from active bin directory to inactive. versionId: " +
                    revisionId + ", error: " + e.getMessage();

            logger.error(msg, e);
            throw new OperationFailedException(e);

        }

        return null;
    }

    @Override
    public void undoOperation() throws OperationFailedException
    {
        try
        {
            // Restores the state that existed before doOperation by relinking the same revisionId
            // as active.
            versionDirUtils.createActiveVersionJunction(revisionId);
        }
        catch (IOException e)
        {
            String msg = "Rollback failure!!! unable to rollback from inactive version bin directory to activate dir. versionId: " +
                    revisionId + ", error: " + e.getMessage();
            logger.error(msg, e);

            // Unlike the other version-activation steps, this one passes the IOException's own
            // message as the exception message as well as the cause.
            throw new OperationFailedException(e.getMessage(), e);
        }
    }
}
