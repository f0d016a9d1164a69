/*
 * Immutable, serializable value that the add-progress notification embeds, both as a readable
 * field and, through toString, inside its message text.
 */
package service.serviceapi.notifications;

import java.io.Serializable;

/**
 * Progress of a long activity: a percentage (0-100) and the activity's name.
 */
public class Progress implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * The constructor does not check the 0-100 range.
     */
    private final int percentage;
    private final String activityName;

    public Progress(int percentage, String activityName)
    {
        this.percentage = percentage;
        this.activityName = activityName;
    }

    public int getPercentage()
    {
        return percentage;
    }

    public String getActivityName()
    {
        return activityName;
    }

    @Override
    public String toString()
    {
        // For example, 40 and "Setup" give "Setup: 40%"; a null name prints as "null".
        return activityName + ": " + percentage + "%";
    }
}
