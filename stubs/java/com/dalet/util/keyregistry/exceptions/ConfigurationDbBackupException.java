// Stand-in for the maker's key-registry library (com.dalet.util.keyregistry.exceptions); written for this build.
package com.dalet.util.keyregistry.exceptions;

/**
 * A backup of the configuration database could not be made or restored.
 */
public class ConfigurationDbBackupException extends Exception
{

    private static final long serialVersionUID = 1L;

    public ConfigurationDbBackupException(String message)
    {
        super(message);
    }

    public ConfigurationDbBackupException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
