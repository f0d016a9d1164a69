package service.serviceapi.notifications;

import service.serviceapi.DaletInstallationDescriptor;

/**
 * The information of a version changed on the host (e.g. its files, seen by live normalization);
 * carries the version's new descriptor.
 */
public class DaletInstallationInformationGenericUpdate extends DaletInstallationNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.installation.updated";

    public DaletInstallationInformationGenericUpdate(DaletInstallationDescriptor descriptor)
    {
        super(TYPE, "updated", descriptor);
    }
}
