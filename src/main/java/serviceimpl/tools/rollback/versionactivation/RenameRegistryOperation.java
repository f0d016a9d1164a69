/*
 * Undoable step that renames a key in the key registry selected by an installation descriptor.
 * Undo renames destKey back to sourceKey. Each call opens its own KeyRegistryWrapper in
 * try-with-resources, so the wrapper is closed before the method returns.
 */
package serviceimpl.tools.rollback.versionactivation;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;

import serviceimpl.tools.KeyRegistryWrapper;
import serviceimpl.tools.rollback.UndoableOperation;

public class RenameRegistryOperation implements UndoableOperation
{
    private static final Logger logger = LoggerFactory.getLogger(RenameRegistryOperation.class);

    private String sourceKey;
    private String destKey;

    final private DaletInstallationDescriptor installationDescriptor;

    /**
     * Package-private, so only classes in this package can create the operation.
     */
    RenameRegistryOperation(String sourceKey, String destKey, 
    		DaletInstallationDescriptor installationDescriptor)
    {

        this.sourceKey = sourceKey;
        this.destKey = destKey;
        this.installationDescriptor = installationDescriptor;

    }

    @Override
    public Object doOperation() throws OperationFailedException
    {

        try (KeyRegistryWrapper keyRegistry = new KeyRegistryWrapper(installationDescriptor)) {
            // The forward rename happens only for a Windows registry; otherwise the operation does
            // nothing and still succeeds.
            if (keyRegistry.isWinRegistry()) {
                keyRegistry.renameKeyIfExist(sourceKey, destKey);
            }
        } catch (FileNotFoundException e) {
            String msg = "failed to rename registry key. source: " + sourceKey + ", dest: " +
                    destKey + ", error: " + e.getMessage();
            logger.error(msg, e);
        }
        catch (Exception e)
        {
            String msg = "failed to rename registry key. source: " + sourceKey + ", dest: " +
                    destKey + ", error: " + e.getMessage();

            logger.error(msg, e);

            throw new OperationFailedException(msg, e);
        }
        return null;
    }

    @Override
    public void undoOperation() throws OperationFailedException
    {
        try (KeyRegistryWrapper keyRegistry = new KeyRegistryWrapper(installationDescriptor)) {

            // There is no isWinRegistry check here, so the rename back from destKey to sourceKey
            // is attempted whatever the registry type.
            keyRegistry.renameKeyIfExist(destKey, sourceKey);

        }
        catch (Exception e)
        {
            String msg = "Rollback failure! failed to rename back registry key from " + destKey +
                    " back to original: " + sourceKey + ", error: " + e.getMessage();

            logger.error(msg, e);

            throw new OperationFailedException(msg, e);
        }
    }

}
