/*
 * Undoable step that makes the bin directory of a given revision active by creating the
 * active-version junction; undo renames the active version back to the revision's own directory.
 * It mirrors DeactivateBinDirOperation, whose do and undo calls are these two swapped.
 */
package serviceimpl.tools.rollback.versionactivation;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import serviceimpl.tools.rollback.UndoableOperation;
import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;

public class ActivateBinDirOperation implements UndoableOperation
{
    private static final Logger logger = LoggerFactory.getLogger(ActivateBinDirOperation.class);

    private DaletVersionDirectoryUtils versionDirUtils;
    private long revisionId;

    public ActivateBinDirOperation(DaletVersionDirectoryUtils versionDirUtils, long revisionId)
    {

        this.versionDirUtils = versionDirUtils;
        this.revisionId = revisionId;
    }

    @Override
    public Object doOperation() throws OperationFailedException
    {

        try
        {
            // Only IOException is caught here; any other exception passes through unwrapped.
            versionDirUtils.createActiveVersionJunction(revisionId);
        }
        catch (IOException e)
        {
            String msg = "unable to rename from inactive version bin directory to active. versionId: " +
                    revisionId + ", error: " + e.getMessage();

            logger.error(msg, e);
            // The detailed message is only logged; the thrown exception carries just the
            // IOException as its cause.
            throw new OperationFailedException(e);
        }
        return null;
    }

    @Override
    public void undoOperation() throws OperationFailedException
    {

        try
        {
            // Reverses doOperation for the same revisionId given at construction.
            versionDirUtils.renameActiveVersionToVersionDir(revisionId);
        }
        catch (IOException e)
        {

            String msg = "Rollback failure!!! unable to rollback from active bin directory to inactive dir. versionId: " +
                    revisionId + ", error: " + e.getMessage();

            logger.error(msg, e);
            throw new OperationFailedException(e);
        }

    }

}
