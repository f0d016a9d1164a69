package service.serviceapi.notifications;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;

/**
 * Base of the installer service's JMX notifications. The type is a dotted string starting with
 * "dis." (each subclass has it as TYPE). The source is a placeholder (the class name) until the
 * service sets its ObjectName; the service also sets the name of its host (COMPUTERNAME until
 * then).
 */
public abstract class DaletInstallerServiceNotification extends Notification
{

    private static final long serialVersionUID = 1L;

    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * Packages whose exception classes a JMX client of this API is expected to have.
     */
    private static final String[] PORTABLE_PACKAGES = { "java.", "javax.", "service.serviceapi.",
            "com.dalet.util.keyregistry.exceptions." };

    private String hostName = System.getenv("COMPUTERNAME");

    protected DaletInstallerServiceNotification(String type, String message)
    {
        super(type, DaletInstallerServiceNotification.class.getName(), SEQUENCE.incrementAndGet(),
                System.currentTimeMillis(), message);
        setSource(getClass().getName());
    }

    /**
     * Name of the host whose service sent the notification.
     */
    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    /**
     * The exception itself when every class in it (causes and suppressed ones included) is of
     * Java or of this API, so a remote client can read it; otherwise a plain Exception with the
     * same text ("class: message"), stack trace and causes.
     */
    protected static Exception portable(Throwable throwable)
    {
        if (throwable == null) {
            return null;
        }
        if (throwable instanceof Exception
                && isPortable(throwable, Collections.newSetFromMap(new IdentityHashMap<>()))) {
            return (Exception) throwable;
        }
        return copy(throwable, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private static boolean isPortable(Throwable throwable, Set<Throwable> seen)
    {
        if (throwable == null || !seen.add(throwable)) {
            return true;
        }
        String className = throwable.getClass().getName();
        boolean known = false;
        for (String prefix : PORTABLE_PACKAGES) {
            known |= className.startsWith(prefix);
        }
        if (!known || !isPortable(throwable.getCause(), seen)) {
            return false;
        }
        for (Throwable suppressed : throwable.getSuppressed()) {
            if (!isPortable(suppressed, seen)) {
                return false;
            }
        }
        return true;
    }

    private static Exception copy(Throwable throwable, Set<Throwable> seen)
    {
        seen.add(throwable);
        Throwable cause = throwable.getCause();
        Exception copy = new Exception(throwable.toString(),
                cause == null || seen.contains(cause) ? null : copy(cause, seen));
        copy.setStackTrace(throwable.getStackTrace());
        return copy;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[type=" + getType() + ", host=" + hostName + ", source=" + getSource()
                + ", sequence=" + getSequenceNumber() + ", message=" + getMessage() + "]";
    }
}
