/*
 * Does no configuration work of its own. Its real role is to read five license keys for a version
 * through LicenseRegistrationApi and store them in the configuration state. A descriptor is built
 * for the version first, and each key is then read on its own, so one key that fails to read does
 * not stop the others. It always reports itself as configured and is not mandatory.
 */
package serviceimpl.tools.versionconfiguration;

import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.InstallationConfigurationState;
import service.serviceapi.daletconfigurationsservice.CouldNotReadLicenseException;

import serviceimpl.tools.LicenseRegistrationApi;
import serviceimpl.tools.report.ActionReport;

/**
 * Nothing is needed here for configuring a version; only reports the
 * license keys of a version.
 */
public class LicenseKeysConfigurator extends ConfiguratorBase {

	public static final Logger logger = LoggerFactory
			.getLogger(LicenseKeysConfigurator.class);

	@Inject
	public LicenseKeysConfigurator() {
	}

	@Override
	public ActionReport configureVersion(long id, long fromVersion,
			boolean force) {
		// The report stays empty, so it adds nothing to MainConfigurator's merged report except
		// this debug log.
		ActionReport report = new ActionReport();
		logger.debug(
				"[License Key Configurator] - No action is needed for configuring version {} from version {}",
				id, fromVersion);
		return report;
	}

	@Override
	public boolean isVersionConfigured(long id) {
		// Always true; as isMandatory is false, MainConfigurator's check never calls this.
		return true;
	}

	@Override
	public boolean isMandatory() {
		return false;
	}

	@Override
	public void fillVersionConfigurationState(
			InstallationConfigurationState configurationState, long id,
			String daletVersion) {

		// Each key starts out empty, so a key that fails to read is stored as an empty string
		// rather than being left unset.
		String clientLicense = "";
		String serverLicense = "";
		String dispatchLicense = "";
		String oneCutLicenseKey = "";
		String webServiceLicenseKey = "";
		DaletInstallationDescriptor tempDaletInstallationDesc;
		try {
			// The descriptor's state depends on the version: it is ACTIVE when versionDirUtils
			// says this id is the active version and INSTALLED otherwise. The three nulls leave
			// its other fields unset, and the last argument carries the 64-bit flag.
			tempDaletInstallationDesc = new DaletInstallationDescriptor(id,
					daletVersion,
					(versionDirUtils.isActiveVersion(id)) ? DaletInstallationState.ACTIVE
							: DaletInstallationState.INSTALLED, null, null,
					null, versionDirUtils.is64(id));
		} catch (IllegalInstallationStateException e) {
			logger.warn(
					"[License key configurator] - Illigal Installation state while reading license configuration "
							+ "Could not read license key configuration for version {}. Error is: {}",
					id, e);
			// Returns before any setter runs, so configurationState keeps whatever license values
			// it already held.
			return;
		}

		// Each key is read in its own try block, so, for example, a failure on the Server key
		// still lets the Dispatch, OneCut and WebService keys be read.
		try {
			clientLicense = LicenseRegistrationApi
					.getClientLicense(tempDaletInstallationDesc);
		} catch (CouldNotReadLicenseException e) {
			logger.warn(
					"[License key configurator] - Could not read Client license key configuration for version {}. The Cause: {}",
					id, e);
		}
		try {
			serverLicense = LicenseRegistrationApi
					.getServerLicense(tempDaletInstallationDesc);
		} catch (CouldNotReadLicenseException e) {
			logger.warn(
					"[License key configurator] - Could not read Server license key configuration for version {}. The Cause: {}",
					id, e);
		}
		try {
			dispatchLicense = LicenseRegistrationApi
					.getDispatchLicense(tempDaletInstallationDesc);
		} catch (CouldNotReadLicenseException e) {
			logger.warn(
					"[License key configurator] - Could not read Dispatch license key configuration for version {}. The Cause: {}",
					id, e);
		}
		try {
			oneCutLicenseKey = LicenseRegistrationApi
					.getOneCutLicense(tempDaletInstallationDesc);
		} catch (CouldNotReadLicenseException e) {
			logger.warn(
					"[License key configurator] - Could not read OneCut license key configuration for version {}. The Cause: {}",
					id, e);
		}
		try {
			webServiceLicenseKey = LicenseRegistrationApi
					.getWebServiceLicense(tempDaletInstallationDesc);
		} catch (CouldNotReadLicenseException e) {
			logger.warn(
					"[License key configurator] - Could not read OneCut license key configuration for version {}. The Cause: {}",
					id, e);
		}

		// All five setters run even after read failures; a key that failed is set to the empty
		// default.
		configurationState.setClientLicenseKey(clientLicense);
		configurationState.setDispatchLicenseKey(dispatchLicense);
		configurationState.setServerLicenseKey(serverLicense);
		configurationState.setOneCutLicenseKey(oneCutLicenseKey);
		configurationState.setWebServiceLicenseKey(webServiceLicenseKey);
	}
}
