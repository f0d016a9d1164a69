/*
 * Stops, starts and inspects a running Dalet installation on Windows. Stopping first asks the
 * service launcher to stop two Dalet Windows services. It then kills every process id the
 * collector reports and retries failed kills once. It fails only if the collector still finds
 * processes after that. Running state is whether the collector returns any id, and starting is
 * handed to the injected starter.
 */
package serviceimpl.tools;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.hyperic.sigar.win32.Service;
import org.hyperic.sigar.win32.Win32Exception;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.IllegalInstallationStateException;

import serviceimpl.guicemodule.annotations.DaletInstallationPath;
import serviceimpl.tools.daletprocescollector.DaletRunningProcessIdsCollector;
import serviceimpl.tools.daletprocescollector.FailedCollectingDaletProcessException;

import tools.nettools.processes.LocalProcessKiller;

public class DaletProgramUtils implements DaletProgramUtilsIfc {

	private static final Logger logger = LoggerFactory.getLogger(DaletProgramUtils.class);

	private DaletRunningProcessIdsCollector daletRunningProcessIdsCollector;

	private DaletStarterIfc daletStarter;

	private LocalProcessKiller processKiller;

	private WindowsServiceLuncher windowsServiceLuncher;

	@Inject
	public DaletProgramUtils(DaletRunningProcessIdsCollector daletRunningProcessIdsCollector,
			@DaletInstallationPath String daletInstalletionPath, DaletStarterIfc daletStarter,
			LocalProcessKiller processKiller, WindowsServiceLuncher windowsServiceLuncher) {
		this.daletRunningProcessIdsCollector = daletRunningProcessIdsCollector;
		this.daletStarter = daletStarter;
		this.processKiller = processKiller;
		this.windowsServiceLuncher = windowsServiceLuncher;
	}

	@Override
	public boolean isDaletRunning() throws FailedCollectingDaletProcessException, InterruptedException {
		Set<Long> daletRunningProcessIds = daletRunningProcessIdsCollector.getDaletRunningProcessIds();

		return !daletRunningProcessIds.isEmpty();
	}

	@Override
	public void stopDalet() throws IOException, FailedCollectingDaletProcessException, InterruptedException {

		// Services are stopped before processes are killed; a failure here is only logged, so the
		// kill phase still runs.
		stopWindowsService("DaletService");
		stopWindowsService("DaletNameServiceServer");

		Set<Long> daletRunningProcessIds = daletRunningProcessIdsCollector.getDaletRunningProcessIds();

		logger.debug("Killing processes with ids: " + daletRunningProcessIds);

		Set<Long> failedIds = new HashSet<>();

		// Each id is tried on its own, so one failed kill does not stop the rest; the failed ids
		// are kept for the retry.
		for (Long processId : daletRunningProcessIds) {
			try {
				processKiller.killByPid(processId);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				failedIds.add(processId);
			}
		}
		// one more chance ...
		if (!failedIds.isEmpty()) {
			// The collected set itself is cleared and refilled with the failed ids for the second
			// pass.
			daletRunningProcessIds.clear();
			daletRunningProcessIds.addAll(failedIds);
			failedIds.clear();
			for (Long processId : daletRunningProcessIds) {
				try {
					processKiller.killByPid(processId);
				} catch (Exception e) {
					logger.error(e.getMessage());
					failedIds.add(processId);
				}

			}
			// check whether any Dalet process is still running
			if (failedIds.isEmpty() == false) {
				// Only a failure in the second pass triggers a fresh collection. A process that
				// resisted the kill but has since exited no longer counts, so the IOException is
				// thrown only if some Dalet process is still found.
				daletRunningProcessIds = daletRunningProcessIdsCollector.getDaletRunningProcessIds();
				if (!daletRunningProcessIds.isEmpty()) {
					throw new IOException("Unable to kill processes");
				}
			}
		}

	}

	@Override
	public int getWindowsServiceStatus(String servicename) throws Win32Exception {
		logger.debug(String.format("Making attempt to get windows service (%s) status", servicename));
		// An exception from the Service constructor or from getStatus propagates, so this initial
		// value is not returned in those cases.
		int winServiceStatus = Integer.MIN_VALUE;

		Service winService = null;
		try {
			winService = new Service(servicename);
			winServiceStatus = winService.getStatus();
		} finally {
			// The null check covers a constructor failure; otherwise the handle is closed even
			// when getStatus throws.
			if (null != winService) {
				winService.close();
			}

		}
		return winServiceStatus;
	}

	/**
	 * Turns an IOException from the launcher into a debug log, so stopDalet goes on to the kill
	 * phase.
	 */
	private void stopWindowsService(String serviceName) {
		try {
			windowsServiceLuncher.stopWindowsService(serviceName);
		} catch (IOException e) {
			logger.debug("Can not stop DaletService. Maybe service is not running...");
		}
	}

	@Override
	public void startDalet() throws InterruptedException, IllegalInstallationStateException, OperationFailedException {
		daletStarter.startDalet();
	}

	public static void main(String[] args) throws Exception {

		Injector injector = Guice.createInjector(new DaletProgramUtilsModel());
		DaletProgramUtilsIfc instance = injector.getInstance(DaletProgramUtils.class);
		instance.stopDalet();

	}

	public static class DaletProgramUtilsModel extends AbstractModule {

		@Override
		protected void configure() {

			// Binds the annotated installation path to "s:" and the starter interface to
			// DaletStarter for the run in main.
			bind(String.class).annotatedWith(DaletInstallationPath.class).toInstance("s:");

			bind(DaletStarterIfc.class).to(DaletStarter.class);

		}

	}

}
