package service.serviceapi.notifications;

import service.serviceapi.DaletInstallationDescriptor;

/**
 * A notification about one version, carrying its descriptor (which may be null when the service
 * could not read it).
 */
public abstract class DaletInstallationNotification extends DaletInstallerServiceNotification
{

    private static final long serialVersionUID = 1L;

    private final DaletInstallationDescriptor descriptor;

    /**
     * The message is the text followed by the version, e.g. "Version 276800 (4.0) activated".
     */
    protected DaletInstallationNotification(String type, String text, DaletInstallationDescriptor descriptor)
    {
        super(type, describe(descriptor) + " " + text);
        this.descriptor = descriptor;
    }

    public DaletInstallationDescriptor getDescriptor()
    {
        return descriptor;
    }

    /**
     * The revision of the descriptor, -1 without one.
     */
    public long getRevisionId()
    {
        return descriptor == null ? -1L : descriptor.getSelf();
    }

    private static String describe(DaletInstallationDescriptor descriptor)
    {
        if (descriptor == null) {
            return "Version (unknown)";
        }
        return "Version " + descriptor.getSelf() + " (" + descriptor.getDaletVersion() + ")";
    }
}
