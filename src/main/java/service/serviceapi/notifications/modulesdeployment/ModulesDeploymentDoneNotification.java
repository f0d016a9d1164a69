package service.serviceapi.notifications.modulesdeployment;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.DaletInstallationNotification;

/**
 * The modules deployment of a version was set; carries its descriptor, null when it could not be read.
 */
public class ModulesDeploymentDoneNotification extends DaletInstallationNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.modules.deployment.done";

    public ModulesDeploymentDoneNotification(DaletInstallationDescriptor descriptor)
    {
        super(TYPE, "modules deployment set", descriptor);
    }
}
