/*
 * Runs a list of UndoableOperations in order as one unit. Each operation that succeeds is
 * remembered. If any operation throws OperationFailedException, the remembered ones are undone in
 * reverse order and the same exception is rethrown. Values returned by doOperation are ignored.
 */
package serviceimpl.tools.rollback;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Transaction
{
    private static final Logger logger = LoggerFactory.getLogger(Transaction.class);

    /**
     * Held by reference, not copied; a null list fails with NullPointerException when run starts
     * the loop.
     */
    private List<UndoableOperation> operationList;
    private String transactionName;

    public Transaction(List<UndoableOperation> operationList, String transactionName)
    {
        this.operationList = operationList;
        this.transactionName = transactionName;
    }

    public void run() throws OperationFailedException
    {

        logger.debug("Starting transaction - " + transactionName);
        // Only operations whose doOperation returned normally are added, so the one that failed is
        // never undone.
        List<UndoableOperation> rollbackList = new ArrayList<UndoableOperation>();
        try
        {
            for (UndoableOperation undoableOperation : operationList)
            {
                // Null entries are skipped and never reach the rollback list.
                if (undoableOperation == null)
                {
                    continue;
                }
                logger.debug("doing operation " + undoableOperation.getClass().getSimpleName()
                        + " in transaction " + transactionName);
                undoableOperation.doOperation();
                // Prepending keeps the list newest-first. For A, B, C where C fails, the list is
                // [B, A], so B is undone before A.
                rollbackList.add(0, undoableOperation);
                logger.debug("operation " + undoableOperation.getClass().getSimpleName()
                        + " in transaction " + transactionName + " finished successfully.");
            }
            logger.debug("transaction " + transactionName + " finished successfully.");
        }
        catch (OperationFailedException e)
        {
            logger.debug("transaction " + transactionName + " failed. ROLLING BACK... ");
            for (UndoableOperation undoableOperation : rollbackList)
            {
                try
                {
                    logger.debug("rolling back operation "
                            + undoableOperation.getClass().getSimpleName() + " in transaction "
                            + transactionName);
                    undoableOperation.undoOperation();
                    logger.debug("rolling back operation "
                            + undoableOperation.getClass().getSimpleName() + " in transaction "
                            + transactionName + " finished successfully");
                }
                catch (Exception e2)
                {
                    logger.error("FAILED ON ROLLING BACK OPERATION "
                            + undoableOperation.getClass().getSimpleName() + " in transaction "
                            + transactionName, e2);
                }
            }
            // The original failure is rethrown after rollback; undo errors are never surfaced to
            // the caller.
            throw e;
        }
    }

}
