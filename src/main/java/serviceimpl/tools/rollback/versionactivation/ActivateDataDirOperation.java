/*
 * Undoable step that makes the data directory of a revision active by creating its data junction,
 * then rebuilds shortcuts under the active version's bin path. Undo renames the active data
 * directory back to the revision's data directory. Any exception from either do step is logged and
 * rethrown as OperationFailedException.
 */
package serviceimpl.tools.rollback.versionactivation;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import serviceimpl.tools.ShortcutsGenerator.DaletPlusShortcutsBuilder;
import serviceimpl.tools.rollback.UndoableOperation;
import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;

public class ActivateDataDirOperation implements UndoableOperation
{
    private static final Logger logger = LoggerFactory.getLogger(ActivateDataDirOperation.class);

    private DaletVersionDirectoryUtils versionDirUtils;
    private long revisionId;

    public ActivateDataDirOperation(DaletVersionDirectoryUtils versionDirUtils, long revisionId)
    {

        this.versionDirUtils = versionDirUtils;
        this.revisionId = revisionId;
    }

    @Override
    public Object doOperation() throws OperationFailedException
    {

        try
        {
            // The junction is created first, so shortcuts are built only after it succeeds.
            versionDirUtils.createActiveVersionDataJunction(revisionId);
            // create Dalet shortcuts pointing to the active version bin directory
            String bin = versionDirUtils.getActiveVersionDir() + "\\bin";
            // The path is formed by appending \bin to getActiveVersionDir(), so a failure creating
            // shortcuts also fails this operation.
            DaletPlusShortcutsBuilder.createDaletShortcuts(bin);

        }
        catch (Exception e)
        {
            String msg = "unable to rename from inactive data directory to active. VersionId: " +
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
            // Undo only reverses the data junction; it does not touch the shortcuts.
            versionDirUtils.renameActiveVersionDataDirToVersionDataDir(revisionId);
        }
        catch (Exception e)
        {

            String msg = "Rollback failure!!! Unable to rollback from active version data directory to inactivate dir. VersionId: " +
                    revisionId + ", error: " + e.getMessage();

            logger.error(msg, e);

            throw new OperationFailedException(e);
        }
    }
}
