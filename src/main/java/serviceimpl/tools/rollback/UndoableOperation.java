/*
 * A reversible step: doOperation performs it and undoOperation reverses it, both reporting failure
 * with OperationFailedException.
 */
package serviceimpl.tools.rollback;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

public interface UndoableOperation {
	public Object doOperation() throws OperationFailedException;
	
	public void undoOperation() throws OperationFailedException;
}
