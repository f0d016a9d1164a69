// Stand-in for the maker's key-registry library (com.dalet.util.keyregistry.exceptions); written for this build.
package com.dalet.util.keyregistry.exceptions;

/**
 * A registry key or value could not be created.
 */
public class CouldNotCreateRegKeyException extends Exception
{

    private static final long serialVersionUID = 1L;

    public CouldNotCreateRegKeyException(String message)
    {
        super(message);
    }
}
