// Stand-in for the maker's key-registry library (com.dalet.util.keyregistry.exceptions); written for this build.
package com.dalet.util.keyregistry.exceptions;

/**
 * A registry key or value could not be deleted.
 */
public class DeletingRegKeyException extends Exception
{

    private static final long serialVersionUID = 1L;

    public DeletingRegKeyException(String message)
    {
        super(message);
    }
}
