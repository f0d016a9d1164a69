/*
 * Runs a fixed set of normalizers against one version or all installed versions and merges their
 * reports. It also runs live passes on a background thread. Two shared atomics, checked under the
 * object's lock, coordinate the live side: schedulerThread names the one thread allowed to work,
 * and liveNormalizationCount counts start requests not yet served. Each step of the worker checks
 * that it is still the referenced thread, so stopLiveNormalization only has to interrupt it and
 * clear the reference. After each version in a live pass, registered observers receive a
 * VersionUpdatedEvent.
 */
package serviceimpl.tools.versionnormalization;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;

import serviceimpl.tools.report.ActionReport;

public class MainNormalizer extends NormalizerBase implements MainNormalizerIfc {
	private final static Logger logger = LoggerFactory.getLogger(MainNormalizer.class);

	/**
	 * Copy-on-write, so observers added or removed from other threads never disturb an iteration
	 * in notifyObservers.
	 */
	private List<MainNormalizerObserverIfc> observers=new CopyOnWriteArrayList<MainNormalizerObserverIfc>();
	/**
	 * Run in constructor order by normalizeVersion and normalizeAllVersions. liveNormalizers are
	 * used only by background passes.
	 */
	private List<NormalizerIfc> normalizers=new ArrayList<NormalizerIfc>();
	private List<NormalizerIfc> liveNormalizers=new ArrayList<NormalizerIfc>();
	private AtomicReference<Thread> schedulerThread = new AtomicReference<Thread>(null);
	/**
	 * Counts pending live passes: each start adds one, the worker takes one before each pass, and
	 * a stop resets it to zero.
	 */
	private AtomicInteger liveNormalizationCount = new AtomicInteger(0);

	@Inject
	public MainNormalizer(DllRegToolsNormalizer dllRegToolsNormalizer,
			BinariesVersionsReportNormalizer binariesVersionsReportNormalizer,
			IniFileNormalizer iniFileNormalizer,
			DaletServiceFileNormalizer daletServiceFileNormalizer) {
		normalizers.add(dllRegToolsNormalizer);
		normalizers.add(iniFileNormalizer);
		normalizers.add(daletServiceFileNormalizer);
		liveNormalizers.add(binariesVersionsReportNormalizer);
	}

	@Override
	public ActionReport normalizeVersion(long id) throws InterruptedException {
		logger.debug("[MainNormalizer] MainNormalizer: Starting normalizeVersion: {}", id);
		ActionReport report=new ActionReport();
		try {
			// An InterruptedException from any normalizer skips the remaining ones. The partial
			// report gets an error item but is not returned, because the exception is rethrown.
			for(NormalizerIfc normalizer : normalizers) {
				report.addReport(normalizer.normalizeVersion(id));
			}	
			// Added after all sub-reports, so the summary reflects errors from every normalizer.
			addSummeryItem(id, report);
		} catch (InterruptedException e) {
			report.addErrorItem("[MainNormalizer] Could not normalize version, interrupted" + id, e);
			throw e;
		}
		logger.debug("[MainNormalizer] MainNormalizer: Finished normalizeVersion: {}", id);
		return report;
	}

	@Override
	public boolean isVersionNormalized(long id) throws InterruptedException {
		boolean normalized=true;
		// Stops at the first false, so later normalizers are not queried.
		for(NormalizerIfc normalizer : normalizers) {
			normalized = normalized & normalizer.isVersionNormalized(id);
			if (normalized == false){
				break;
			}
		}
		return normalized;
	}

	@Override
	public ActionReport normalizeAllVersions() throws InterruptedException {
		logger.debug("[MainNormalizer] Starting normalizeAllVersions (All versions)");
		ActionReport report = new ActionReport();
		try {
			for(NormalizerIfc normalizer : normalizers) {
				report.addReport(normalizer.normalizeAllVersions());
			}
			addSummeryItem(report);
		} catch (InterruptedException e) {
			report.addErrorItem("[MainNormalizer] Could not normalize (all versions) - Interrupted", e);
			throw e;
		}
		logger.debug("[MainNormalizer] Finished normalizeAllVersions (All versions)");
		return report;
	}

	@Override
	public synchronized void startLiveNormalization() {
		logger.debug("MainNormalizer -> startLiveNormalization");
		// The count rises even while a thread is running, giving one more pass per extra start.
		// Example: a start makes the count 1 and creates the thread, and the worker takes it (0).
		// Two more starts raise it to 2, the worker runs two more passes, and it exits when it
		// reads 0.
		liveNormalizationCount.incrementAndGet();
		if (schedulerThread.get() != null) {
			logger.debug("Current scheduled thread is {}", schedulerThread.get().getId());
			logger.debug("MainNormalizer -> startLiveNormalization called, but live normalization is already running");	
			return;
		}

		logger.debug("Current Schedule Thread is null, creating new live normalizer !!!");
		LiveNormalizationScheduler scheduler = new LiveNormalizationScheduler();
		// The reference is set under the lock before start(), and the worker's check takes the
		// same lock, so the worker's first check sees itself as the scheduler.
		schedulerThread.set(new Thread(scheduler));
		logger.debug("new scheduler thread id is {}", schedulerThread.get().getId());
		schedulerThread.get().start();

	}

	@Override
	public synchronized void stopLiveNormalization() {
		if (schedulerThread.get() != null) {
			logger.debug("MainNormalizer -> stopLiveNormalization: stopping scheduler thread with id = {}",schedulerThread.get().getId() );
			// The interrupt makes checkIfInterrupted throw before the worker's next live
			// normalizer call.
			schedulerThread.get().interrupt();		
		} else {	
			logger.debug("MainNormalizer -> stopLiveNormalization: has been already stopped before");
			return;
		}
		// Clearing the reference makes the running thread stop notifying and end without running
		// its remaining pending passes, which are dropped.
		schedulerThread.set(null);
		// Dropping pending requests means a later start begins with exactly one pass on a new
		// thread.
		liveNormalizationCount.set(0);
	}

	@Override
	public synchronized void addObserver(MainNormalizerObserverIfc observer) {
		this.observers.add(observer);		
	}

	@Override
	public synchronized void removeObserver(MainNormalizerObserverIfc observer) {
		try {
			this.observers.remove(observer);	
		} catch (Exception e) { }
	}

	/**
	 * Overload for the all-versions run. It reports success only when no error items were
	 * collected from any normalizer.
	 */
	private void addSummeryItem(ActionReport report) {
		if (report.getErrorList().isEmpty()) {
			report.addInfoItem("NormalizeAllVersions ended successfully");
		} else {
			report.addInfoItem("NormalizeAllVersions ended with errors");
		}
	}

	private void addSummeryItem(long id, ActionReport report) {
		if (report.getErrorList().isEmpty()) {
			report.addInfoItem("NormalizeVersion ended successfully, for version " + id);
		} else {
			report.addInfoItem("NormalizeVersion ended with errors, for version " + id);
		}
	}

	/**
	 * Worker logic. startLiveNormalization creates one instance for each thread it starts.
	 */
	private class LiveNormalizationScheduler implements Runnable {
		@Override
		public void run() {
			// consume pending requests without letting the counter drop below zero, while this is
			// still the scheduler thread; each check holds the normalizer's lock, as a start does
			while (true) {
				synchronized (MainNormalizer.this) {
					if (schedulerThread.get() != Thread.currentThread()
							|| liveNormalizationCount.getAndUpdate(count -> count > 0 ? count - 1 : 0) == 0) {
						// Reached only when no passes are pending or after a stop, so the next start
						// creates a new thread. A newer thread's reference is left alone.
						schedulerThread.compareAndSet(Thread.currentThread(), null);
						return;
					}
				}
				try {
					liveNormalizeAllVersions();
				} catch (InterruptedException e) {
					logger.debug("[LiveNormalizationScheduler] : ", e);
				}
			}
		}

		private void liveNormalizeAllVersions() throws InterruptedException {
			// Skips the pass if a stop or a newer thread has replaced this one since the loop's
			// check.
			if (schedulerThread.get() != Thread.currentThread()) {
				return;
			}

			logger.debug("[LiveNormalizationScheduler] Starting liveNormalizeAllVersions (All versions)");
			ActionReport report = new ActionReport();
			try {
				liveNormalizeAllVersionsAndNotify(report);
			} catch (InterruptedException e) {
				throw e;
			}catch (Exception e) {
				report.addErrorItem("[LiveNormalizationScheduler] Error while liveNormalizeAllVersions", e);
			}

			logger.debug("[LiveNormalizationScheduler] Finished liveNormalizeAllVersions (All versions). Report: {}", report);
		}

		private void  liveNormalizeAllVersionsAndNotify(ActionReport report) throws InterruptedException {
			// With no live normalizers the pass does nothing and no events are sent.
			if ((liveNormalizers.isEmpty() == false) && (schedulerThread.get() == Thread.currentThread())) {			
				List<Long> versionIDs = allVersionsIDs();
				for (Long versionID : versionIDs) {
					for(NormalizerIfc normalizer : liveNormalizers){
						checkIfInterrupted();
						report.addReport(normalizer.normalizeVersion(versionID));
					}
					// Sent once per version, after every live normalizer has run on it.
					notifyObservers(new VersionUpdatedEvent(versionID));
				}
			}
		}

		private List<Long> allVersionsIDs() {
			// The version list is read again on each pass, so versions installed in the meantime
			// are included.
			List<DaletInstallationDescriptor> installedVersions = versionDirUtils.getInstalledVersionsFilesInfo();
			List<Long> res = new ArrayList<>();
			for (DaletInstallationDescriptor version : installedVersions) {
				res.add(version.getSelf());
			}
			return res;
		}
	}

	private void notifyObservers(Object event) throws InterruptedException {
		for (MainNormalizerObserverIfc observer : observers) {
			// Checked for each observer, so a stop during notification skips the remaining
			// observers.
			if (schedulerThread.get() == Thread.currentThread()) {
				observer.notifyEvent(event);
			}
		}
	}
}
