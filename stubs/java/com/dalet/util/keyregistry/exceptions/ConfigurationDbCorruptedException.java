// Stand-in for the maker's key-registry library (com.dalet.util.keyregistry.exceptions); written for this build.
package com.dalet.util.keyregistry.exceptions;

/**
 * The configuration database of a version is corrupted.
 */
public class ConfigurationDbCorruptedException extends Exception
{

    private static final long serialVersionUID = 1L;

    public ConfigurationDbCorruptedException(String message)
    {
        super(message);
    }

    public ConfigurationDbCorruptedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
