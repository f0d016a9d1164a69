// Stand-in for the maker's key-registry library (com.dalet.util.keyregistry.exceptions); written for this build.
package com.dalet.util.keyregistry.exceptions;

/**
 * The registry key or value that was read does not exist.
 */
public class RegKeyDoesNotExistException extends Exception
{

    private static final long serialVersionUID = 1L;

    public RegKeyDoesNotExistException(String message)
    {
        super(message);
    }
}
