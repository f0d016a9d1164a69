/*
 * Runs a fixed, ordered list of sub-configurators as a single configurator. configureVersion calls
 * each one's configureVersion in list order and merges their reports, then adds a summary line.
 * isVersionConfigured ANDs together only the mandatory configurators' answers.
 * fillVersionConfigurationState lets each configurator write its part into one shared state
 * object. The two FromActive methods look up the active version's id and then delegate, so all of
 * them depend on versionDirUtils finding an active installation.
 */
package serviceimpl.tools.versionconfiguration;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.InstallationConfigurationState;

import serviceimpl.tools.report.ActionReport;

public class MainConfigurator extends ConfiguratorBase implements
		MainConfiguratorIfc {
	public static final Logger logger = LoggerFactory
			.getLogger(MainConfigurator.class);
	// this is a list of all configurators we need to run
	private List<ConfiguratorIfc> configurators = new ArrayList<ConfiguratorIfc>();

	/**
	 * The list order set here is the run order for both configureVersion and
	 * fillVersionConfigurationState; it does not follow the order of the constructor's parameters
	 * (registry is added third).
	 */
	@Inject
	public MainConfigurator(RegistryConfigurator registryConfigurator,
			DaletSoftwareXmlConfigurator daletSoftwareXmlConfigurator,
			XmlAndIniConfigurator xmlAndIniConfigurator,
			WebSpaceConfigurator webSpaceConfigurator,
			DPShareConfigurator dpshareconfig,
			PrintFormsConfigurator printFormsConfigurator,
			LicenseKeysConfigurator licenseKeyConfigurator,
			MosDevicesConfigurator mosDevicesConfigurator,
			MosSettingsConfigurator mosSettingsConfigurator,
			FolderCredentialAndAttributeConfigurator folderCredentialAndAttributesConfigurator,
			CopyFolderConfigurator copyFolderConfigurator) {

		configurators.add(daletSoftwareXmlConfigurator);
		configurators.add(xmlAndIniConfigurator);
		configurators.add(registryConfigurator);
		configurators.add(dpshareconfig);
		configurators.add(webSpaceConfigurator);
		configurators.add(printFormsConfigurator);
		configurators.add(licenseKeyConfigurator);
		configurators.add(mosSettingsConfigurator);
		configurators.add(mosDevicesConfigurator);
		configurators.add(folderCredentialAndAttributesConfigurator);

		// keep the copyFolderConfiguration last
		configurators.add(copyFolderConfigurator);

	}

	/**
	 * Configure a version data directory by running all the configurators in
	 * order. If the force flag is set, existing configuration is overwritten.
	 * 
	 * @param id
	 *            the target version
	 * @param fromVersion
	 *            the source version
	 * @param force
	 *            override older configuration if true
	 */
	@Override
	public ActionReport configureVersion(long id, long fromVersion,
			boolean force) {
		logger.debug("[MainConfigurator] started configureVersion: " + id
				+ " From: " + fromVersion + " Force: " + force);

		ActionReport report = new ActionReport();
		// Equal ids stop the run before any sub-configurator is called, and the report holds only
		// this warning.
		if (id == fromVersion) {
			report.addWarnItem("[MainConfigurator] Version " + id
					+ " was not configured (source and target versions are equal)");
			return report;
		}
		try {
			long startTime = System.currentTimeMillis();
			for (ConfiguratorIfc configurator : configurators) {
				long configuratorStartTime = System.currentTimeMillis();
				// Each sub-report is merged into one report. An exception from a configurator ends
				// the loop, skips the ones after it, and lands in the catch below, and in that
				// case no summary item is added.
				report.addReport(configurator.configureVersion(id, fromVersion, force));
				// Integer division drops the fraction, e.g. 1999 ms is logged as 1 second.
				logger.debug("Configuration of {} toke {} seconds",
						configurator.getClass(),
						((System.currentTimeMillis() - configuratorStartTime) / 1000L));
			}
			logger.debug("Configuration toke {} seconds",
					((System.currentTimeMillis() - startTime) / 1000L));
			// The summary reflects the merged report, so a single error from any configurator
			// makes it say "ended with errors".
			addSummeryItem(id, report);
		} catch (Exception e) {
			report.addErrorItem("Could not configure version:" + id, e);
		}

		logger.debug("[MainConfigurator] Finished configureVersion: " + id
				+ " From: " + fromVersion + " Force: " + force);
		return report;
	}

	@Override
	public boolean isVersionConfigured(long id)
			throws OperationFailedException {
		// Starts as true, so if no configurator is mandatory the version counts as configured.
		boolean ans = true;
		try {
			for (ConfiguratorIfc configurator : configurators) {
				if (configurator.isMandatory()) {
					boolean currentConfiguratorAns = configurator
							.isVersionConfigured(id);
					// The loop does not stop at the first false, so every mandatory configurator
					// that fails is logged.
					ans = ans && currentConfiguratorAns;
					if (!currentConfiguratorAns) {
						logger.debug("[MainConfigurator] version "
								+ id
								+ ", is not configured according to "
								+ configurator.getClass().getSimpleName());
					}
				}
			}
		} catch (Exception e) {
			// Any runtime failure is wrapped, so callers only need to handle
			// OperationFailedException.
			throw new OperationFailedException("isVersionConfigured: Failed", e);
		}
		return ans;
	}

	@Override
	public boolean isMandatory() {
		return true;
	}

	@Override
	public ActionReport configureAllVersionsFromActive()
			throws InterruptedException {
		// With no active installation, an error report with a null cause is returned instead of an
		// exception.
		if (!versionDirUtils.existsActiveInstallation()) {
			ActionReport report = new ActionReport();
			report.addErrorItem(
					"Could not configure all versions from active version: No active version",
					null);
			return report;
		}

		try {
			long activeVersionId = versionDirUtils
					.getActiveDaletInstallationFileInfo().getSelf();
			// force is always false here, so configuring from the active version does not ask to
			// overwrite existing configuration.
			return configureAllVersions(activeVersionId, false);
		} catch (IllegalInstallationStateException e) {
			ActionReport report = new ActionReport();
			report.addErrorItem(
					"Could not configure all versions from active version: "
							+ e.getMessage(), e);

			return report;
		}
	}

	@Override
	public ActionReport configureVersionFromActive(long id, boolean force) {
		// Same guard as configureAllVersionsFromActive, with the same message text.
		if (!versionDirUtils.existsActiveInstallation()) {
			ActionReport report = new ActionReport();
			report.addErrorItem(
					"Could not configure all versions from active version: No active version",
					null);
			return report;
		}

		try {
			long activeVersionId = versionDirUtils
					.getActiveDaletInstallationFileInfo().getSelf();
			// Delegates to configureVersion, so the equal-id guard also applies when id is the
			// active version itself.
			return configureVersion(id, activeVersionId, force);
		} catch (Exception e) {
			ActionReport report = new ActionReport();
			report.addErrorItem(
					"Could not configure version from active version: "
							+ e.getMessage(), e);

			return report;
		}
	}

	@Override
	public void fillVersionConfigurationState(
			InstallationConfigurationState configurationState, long id,
			String daletVersion) throws OperationFailedException {
		try {
			// A throwing configurator stops the loop, leaving the state filled only by the
			// configurators before it.
			for (ConfiguratorIfc configurator : configurators) {
				configurator.fillVersionConfigurationState(configurationState,
						id, daletVersion);
			}
		} catch (Exception e) {
			throw new OperationFailedException(
					"[MainConfigurator] Could not fill configuration state report for version "
							+ id + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Only errors count here; warnings, such as one about equal versions, still produce the
	 * "successfully" line.
	 */
	private void addSummeryItem(long id, ActionReport report) {
		if (report.getErrorList().isEmpty()) {
			report.addInfoItem("ConfigureVersion ended successfully for version "
					+ id);
		} else {
			report.addInfoItem("ConfigureVersion ended with errors for version "
					+ id);
		}
	}
}
