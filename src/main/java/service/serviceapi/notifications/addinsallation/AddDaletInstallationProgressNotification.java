/*
 * Progress notification for adding a version, carrying a Progress value alongside the descriptor
 * so clients can read the percentage without parsing the text.
 */
package service.serviceapi.notifications.addinsallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.DaletInstallationNotification;
import service.serviceapi.notifications.Progress;

/**
 * Progress of adding a version: copy of the setup (1-10%), then the setup itself (10-100%).
 */
public class AddDaletInstallationProgressNotification extends DaletInstallationNotification
{

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "dis.installation.add.progress";

    private final Progress progress;

    public AddDaletInstallationProgressNotification(DaletInstallationDescriptor descriptor, Progress progress)
    {
        // The progress is folded into the text, e.g. 40 and "Setup" give "Version 276800 (4.0)
        // being added (Setup: 40%)".
        super(TYPE, "being added (" + progress + ")", descriptor);
        this.progress = progress;
    }

    public Progress getProgress()
    {
        return progress;
    }
}
