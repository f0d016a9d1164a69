package service.serviceapi;

/**
 * Where a version stands on the host.
 */
public enum DaletInstallationState
{
    /** Not (yet) known, e.g. a version read from a setup file name or an unreadable info file. */
    UNRECOGNIZED,
    /** Deleted, or not on this host. */
    NOT_ON_HOST,
    /** Installed in its numbered folders, not active. */
    INSTALLED,
    /** The active version, its service not running. */
    ACTIVE,
    /** The active version with its service running. */
    RUNNING
}
