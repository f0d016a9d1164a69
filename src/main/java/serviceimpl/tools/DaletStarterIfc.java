/*
 * Contract for starting the name server and service, with separate checked exceptions for
 * configuration errors and start failures.
 */
package serviceimpl.tools;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import service.serviceapi.IllegalInstallationStateException;

/**
 * Interface of DaletStarter
 */
public interface DaletStarterIfc {

	public void startDalet() throws InterruptedException, IllegalInstallationStateException, OperationFailedException;
}
