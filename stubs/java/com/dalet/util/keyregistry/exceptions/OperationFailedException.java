// Stand-in for the maker's key-registry library (com.dalet.util.keyregistry.exceptions); written for this build.
package com.dalet.util.keyregistry.exceptions;

/**
 * An operation on the registry, files or services of the host failed.
 */
public class OperationFailedException extends Exception
{

    private static final long serialVersionUID = 1L;

    public OperationFailedException(String message)
    {
        super(message);
    }

    public OperationFailedException(Throwable cause)
    {
        super(cause);
    }

    public OperationFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
