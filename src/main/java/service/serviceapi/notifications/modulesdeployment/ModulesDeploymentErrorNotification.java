package service.serviceapi.notifications.modulesdeployment;

import service.serviceapi.notifications.DaletInstallationFailureNotification;

/**
 * Setting the modules deployment of a version failed.
 */
public class ModulesDeploymentErrorNotification extends DaletInstallationFailureNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.modules.deployment.error";

    /**
     * @param revisionId the version concerned, -1 when unknown
     */
    public ModulesDeploymentErrorNotification(long revisionId, Exception exception)
    {
        super(TYPE, "Modules deployment", revisionId, exception);
    }
}
