/*
 * The unchecked exception ServiceLauncher throws for startup failures. The constructor that takes
 * only a cause is package-private.
 */
package serviceimpl;

public class ServiceLauncherRuntimeException extends RuntimeException {

    public ServiceLauncherRuntimeException() {
        super();
    }

    public ServiceLauncherRuntimeException(String s) {
        super(s);
    }

    public ServiceLauncherRuntimeException(String s, Throwable throwable) {
        super(s, throwable);
    }

    ServiceLauncherRuntimeException(Throwable throwable) {
        super(throwable);
    }
}
