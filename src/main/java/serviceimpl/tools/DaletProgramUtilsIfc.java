/*
 * Declares the operations to check, stop and start a Dalet installation and to read a Windows
 * service status.
 */
package serviceimpl.tools;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.IOException;

import org.hyperic.sigar.win32.Win32Exception;

import service.serviceapi.IllegalInstallationStateException;

import serviceimpl.tools.daletprocescollector.FailedCollectingDaletProcessException;

public interface DaletProgramUtilsIfc {

	public boolean isDaletRunning() throws FailedCollectingDaletProcessException, InterruptedException;

	public void stopDalet() throws IOException, FailedCollectingDaletProcessException, InterruptedException;

	public void startDalet() throws InterruptedException, IllegalInstallationStateException, OperationFailedException;

	/**
	 * Returns the status as an int code; the throws clause ties callers to Sigar's Win32Exception.
	 */
	public int getWindowsServiceStatus(String servicename) throws Win32Exception;

}
