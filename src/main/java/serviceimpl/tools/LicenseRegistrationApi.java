/*
 * Reads and writes per-product license strings, stored as the OperationKey value under a License
 * key of the Dalet key tree. Each public getter or setter names one product and delegates to
 * getLicence or setLicense. Those two build the key path from the descriptor's bitness, state and
 * revision, then open a KeyRegistryWrapper, so the backend is SQLite or the Windows registry
 * depending on the installation. Writes go through ifKeyExists, which skips identical values,
 * creates missing keys and otherwise modifies via updateKeyWithRunningDaletService. Registry
 * failures become the license-specific checked exceptions each public method declares.
 */
package serviceimpl.tools;

import com.dalet.util.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.dalet.util.keyregistry.exceptions.DeletingRegKeyException;
import com.dalet.util.keyregistry.exceptions.RegKeyDoesNotExistException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.InstallationConfigurationState;
import service.serviceapi.daletconfigurationsservice.CouldNotCreateLicenseException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifyLicenseKeyException;
import service.serviceapi.daletconfigurationsservice.CouldNotReadLicenseException;

public class LicenseRegistrationApi {
	private static Logger logger = LoggerFactory.getLogger(LicenseRegistrationApi.class);

	private static final String DISPATCH_SERVER = "DispatchServer";

	private static final String DALET_PLUS_CLIENT = "DaletPlusClient";

	private static final String DALET_PLUS_SERVER = "DaletPlusServer";

	private static final String ONE_CUT = "OneCut";

	private static final String WEB_SERVICE = "WebService";

	private static final String DALET_SOAP_API = "DaletSoapApi";

	/**
	 * Name of the value inside each license key that holds the license string; every read and
	 * write in this class uses it.
	 */
	private static final String OPERATION_KEY = "OperationKey";

	private static final String KEY_64BIT_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Dalet";

	private static final String DALET_KEY_ROOT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Dalet";

	private static final String LICENSE_KEY = "\\license\\";

	public static String getClientLicense(DaletInstallationDescriptor installationDescriptor)
			throws CouldNotReadLicenseException {
		return getLicence(installationDescriptor, DALET_PLUS_CLIENT);

	}

	public static void setClientLicense(DaletInstallationDescriptor installationDescriptor, String licenseValue)
			throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException {
		setLicense(installationDescriptor, licenseValue, DALET_PLUS_CLIENT);

	}

	public static String getServerLicense(DaletInstallationDescriptor installationDescriptor)
			throws CouldNotReadLicenseException {
		return getLicence(installationDescriptor, DALET_PLUS_SERVER);

	}

	public static void setServerLicense(DaletInstallationDescriptor installationDescriptor, String licenseValue)
			throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException {
		setLicense(installationDescriptor, licenseValue, DALET_PLUS_SERVER);

	}

	public static String getOneCutLicense(DaletInstallationDescriptor installationDescriptor)
			throws CouldNotReadLicenseException {
		return getLicence(installationDescriptor, ONE_CUT);
	}

	/**
	 * Falls back to the DaletSoapApi license only when the WebService value is empty after
	 * trimming; a missing WebService key throws from getLicence, and the fallback is never tried.
	 */
	public static String getWebServiceLicense(DaletInstallationDescriptor installationDescriptor)
			throws CouldNotReadLicenseException {
		String res = getLicence(installationDescriptor, WEB_SERVICE);
		if (res.isEmpty()) {
			res = getLicence(installationDescriptor, DALET_SOAP_API);
		}
		return res;
	}

	public static void setOneCutLicense(DaletInstallationDescriptor installationDescriptor, String licenseValue)
			throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException {
		setLicense(installationDescriptor, licenseValue, ONE_CUT);
	}

	public static void setWebServiceLicense(DaletInstallationDescriptor installationDescriptor, String licenseValue)
			throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException {
		// The same value is written under both names so either read in getWebServiceLicense finds
		// it; if the first write throws, the second is not attempted.
		setLicense(installationDescriptor, licenseValue, WEB_SERVICE);
		setLicense(installationDescriptor, licenseValue, DALET_SOAP_API);
	}

	public static String getDispatchLicense(DaletInstallationDescriptor installationDescriptor)
			throws CouldNotReadLicenseException {
		return getLicence(installationDescriptor, DISPATCH_SERVER);
	}

	public static void setDispatchLicense(DaletInstallationDescriptor installationDescriptor, String licenseValue)
			throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException {
		setLicense(installationDescriptor, licenseValue, DISPATCH_SERVER);
	}

	// licenseType is the name of the licese setting in the reg key
	// DaletPlusClient/ WebService/ DaletSoapApi/ DaletPlusServer/DispatchServer/OneCut
	private static String getLicence(DaletInstallationDescriptor installationDescriptor, String licenseType)
			throws CouldNotReadLicenseException {

		boolean is64 = installationDescriptor.isX64();
		// The root depends only on isX64, and setLicense uses the same mapping, so reads and
		// writes of one descriptor address the same tree.
		String regKeyPath = is64 ? DALET_KEY_ROOT : KEY_64BIT_PATH;
		DaletInstallationState state = installationDescriptor.getState();
		logger.info("is 64bit = {} read license from {}", is64, regKeyPath);
		String licenseRegPath;
		try (KeyRegistryWrapper keyRegistry = new KeyRegistryWrapper(installationDescriptor)) {
			// The unversioned path is used for ACTIVE or RUNNING installations and for any SQLite
			// backend. Otherwise the revision is appended to the root: revision 123456 with
			// DaletPlusClient gives <root>.123456\License\DaletPlusClient.
			if (state == DaletInstallationState.ACTIVE || state == DaletInstallationState.RUNNING
					|| keyRegistry.isSQLRegistry()) {
				licenseRegPath = regKeyPath.concat("\\License\\" + licenseType);

			} else {
				licenseRegPath = regKeyPath.concat("." + installationDescriptor.getSelf() + "\\License\\" + licenseType);
			}

			// Trimming means a value made only of spaces comes back as the empty string and is
			// logged as a warning instead of raising an error.
			String readRes = keyRegistry.readRegistry(licenseRegPath, OPERATION_KEY).trim();
			if (!readRes.isEmpty()) {
				logger.debug("license of {} is: {}", licenseRegPath, readRes);
			} else {
				logger.warn("license of {} is Empty!!!", licenseRegPath);
			}

			return readRes;
		} catch (RegKeyDoesNotExistException e) {
			logger.trace("The {} key is missing: {}", licenseType, e.getMessage());
			throw new CouldNotReadLicenseException("The " + licenseType + " key is missing: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CouldNotReadLicenseException(
					"Reading " + licenseType + " key Caused Interrupted Exception: " + e.getMessage(), e);
		} catch (Exception e) {
			throw new CouldNotReadLicenseException("Reading " + licenseType + " key Caused IOException: " + e.getMessage(), e);
		}
	}

	// licenseType is the name of the licese setting in the reg key
	// DaletPlusClient/ WebService/ DaletSoapApi/ DaletPlusServer/DispatchServer/OneCut
	private static void setLicense(DaletInstallationDescriptor installationDescriptor, String licenseValue,
			String licenseType) throws CouldNotModifyLicenseKeyException, CouldNotCreateLicenseException {

		boolean is64 = installationDescriptor.isX64();
		String regKeyPath = is64 ? DALET_KEY_ROOT : KEY_64BIT_PATH;
		logger.info("64bit = {} save license to {}", is64, regKeyPath);
		String licenseRegPath;
		DaletInstallationState state = installationDescriptor.getState();
		// Versioned branch root, e.g. <root>.123456 for revision 123456; its existence is checked
		// only when the installation is neither ACTIVE nor RUNNING.
		String key = regKeyPath.concat("." + installationDescriptor.getSelf());
		if (state == DaletInstallationState.ACTIVE || state == DaletInstallationState.RUNNING) {
			licenseRegPath = regKeyPath.concat(LICENSE_KEY + licenseType);
		} else {
			// Starts as true, so when keyExists fails with anything other than
			// FileNotFoundException or SQLException the error is only logged and the versioned
			// branch is still used.
			boolean brunchExist = true;
			try (KeyRegistryWrapper keyRegistry = new KeyRegistryWrapper(installationDescriptor)) {
				brunchExist = keyRegistry.keyExists(key);
			} catch (FileNotFoundException | SQLException e) {
				throw new CouldNotModifyLicenseKeyException(e.getMessage());
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// Without an existing versioned branch the license goes under the unversioned root; no
			// new versioned branch is created.
			if (brunchExist) {
				licenseRegPath = regKeyPath.concat("." + installationDescriptor.getSelf() + LICENSE_KEY + licenseType);
			} else {
				licenseRegPath = regKeyPath.concat(LICENSE_KEY + licenseType);
			}

		}

		// ifKeyExists opens its own wrapper; the one used for the existence check above is already
		// closed.
		ifKeyExists(installationDescriptor, licenseRegPath, licenseValue, state);
	}

	/**
	 * Despite the name, this both checks and writes: an equal value (compared after trimming) is
	 * left alone, a different value is modified, and a missing key is created.
	 */
	private static void ifKeyExists(DaletInstallationDescriptor installationDescriptor, String licenseRegPath,
			String licenseValue, DaletInstallationState state) throws CouldNotCreateLicenseException {
		try {
			// Closed in the finally block rather than by try-with-resources; an exception from
			// close reaches the outer catch(Exception) and becomes CouldNotCreateLicenseException.
			KeyRegistryWrapper keyRegistry = new KeyRegistryWrapper(installationDescriptor);
			try {
				String registry = keyRegistry.readRegistry(licenseRegPath, OPERATION_KEY);
				if (registry != null && registry.trim().equals(licenseValue)) {
					logger.warn("The key {}\\{} already exists with the value {} (therefore was not modified...)",
							licenseRegPath, OPERATION_KEY, licenseValue);
					return;
				}
				// A CouldNotModifyLicenseKeyException raised here for a RUNNING installation is
				// caught by the outer catch(Exception) and rethrown as
				// CouldNotCreateLicenseException, after the new value has already been stored.
				updateKeyWithRunningDaletService(keyRegistry, licenseRegPath, licenseValue, state);
			} catch (RegKeyDoesNotExistException e) {
				try {
					// createKey and createValue both receive the same path, value name and license
					// string; the type argument 0 is passed through unchanged.
					keyRegistry.createKey(licenseRegPath, OPERATION_KEY, licenseValue);
					keyRegistry.createValue(licenseRegPath, OPERATION_KEY, 0, licenseValue);
				} catch (CouldNotCreateRegKeyException e1) {
					throw new CouldNotCreateLicenseException("Could not create license key , error is " + e1.toString());
				} catch (DeletingRegKeyException e1) {
					throw new CouldNotCreateLicenseException("Could not delete license key , error is " + e1.toString());
				}
			} finally {
				keyRegistry.close();
			}
		} catch (SQLException e) {
			throw new CouldNotCreateLicenseException("SQLException while setting license key: " + e.toString());
		} catch (IOException e) {
			throw new CouldNotCreateLicenseException("IOException while setting license key: " + e.toString());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CouldNotCreateLicenseException(
					"Interrupted exception while setting license key: " + e.toString());
		} catch (Exception e) {
			throw new CouldNotCreateLicenseException("Exception while setting license key: " + e.toString());
		}
	}

	/**
	 * The write happens first and the state is checked afterwards. For RUNNING, the exception
	 * therefore reports a value that is already stored and signals that the service must be
	 * restarted to use it.
	 */
	private static void updateKeyWithRunningDaletService(KeyRegistryWrapper keyRegistry, String licenseRegPath,
			String licenseValue, DaletInstallationState state) throws CouldNotModifyLicenseKeyException {
		try {
			keyRegistry.modifyKey(licenseRegPath, OPERATION_KEY, licenseValue);
			logger.debug("key {}\\{} is modified to {}", licenseRegPath, OPERATION_KEY, licenseValue);
			if (state == DaletInstallationState.RUNNING) {
				logger.error("ATTENTION! Dalet Service is running, but license [{}] key was updated! "
						+ "Please, restart Dalet Service on the host!",
						licenseValue);
				throw new CouldNotModifyLicenseKeyException(String
						.format("ATTENTION! Dalet Service is running, but license key [%s] was saved! "
								+ "Please, restart Dalet Service on the host!", licenseValue));
			}
		} catch (CouldNotCreateRegKeyException e) {
			logger.error("CouldNotCreateRegKeyException-Could not modify the key {}\\{} to new value {}", licenseRegPath,
					OPERATION_KEY, licenseValue, e);
		} catch (DeletingRegKeyException e) {
			logger.error("DeletingRegKeyException-Could not modify the key {}\\{} to new value {}", licenseRegPath,
					OPERATION_KEY, licenseValue, e);
		}
	}

	// try this main for set and get license with client or server keys.
	// test on both cases when key exist and when isn't.
	public static void main(String args[]) {
		((LoggerContext) LogManager.getContext(false)).reconfigure();
		logger.info("BEGUN");

		String newLicenseKey = "new license!!!";

		// Reads, writes and rereads the client, server and dispatch licenses for one descriptor;
		// the first exception is logged and skips every remaining step.
		try {
			// With state INSTALLED, getLicence reads the versioned branch for a Windows backend,
			// and setLicense first checks whether that branch exists.
			DaletInstallationDescriptor installationDescriptor = new DaletInstallationDescriptor(123456, "3.5",
					DaletInstallationState.INSTALLED, new InstallationConfigurationState(true), "English", false);
			logger.info("client License is: {}", getClientLicense(installationDescriptor));
			setClientLicense(installationDescriptor, newLicenseKey);
			logger.info("client License is: {}", getClientLicense(installationDescriptor));

			logger.info("server License is: {}", getServerLicense(installationDescriptor));
			setServerLicense(installationDescriptor, newLicenseKey);
			logger.info("server License is: {}", getServerLicense(installationDescriptor));

			logger.info("dispatch License is: {}", getDispatchLicense(installationDescriptor));
			setDispatchLicense(installationDescriptor, newLicenseKey);
			logger.info("dispatch License is: {}", getDispatchLicense(installationDescriptor));

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		logger.info("FINISHED");
	}
}
