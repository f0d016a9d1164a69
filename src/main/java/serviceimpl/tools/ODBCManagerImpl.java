package serviceimpl.tools;

import com.dalet.util.keyregistry.KeyRegistry;
import com.dalet.util.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.dalet.util.keyregistry.exceptions.RegKeyDoesNotExistException;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.daletconfigurationsservice.CouldNotCreateDSNException;
import service.serviceapi.daletconfigurationsservice.DSN;
import service.serviceapi.daletconfigurationsservice.DSNDoesNotExistException;
import service.serviceapi.daletconfigurationsservice.MissingKeyInDSNException;

/**
 * this class is responsible for creating and finding a DSN
 *
 */
public class ODBCManagerImpl implements ODBCManagerIfc{

	private static Logger logger = LoggerFactory
			.getLogger(ODBCManagerImpl.class);

	/**
	 * Native and Wow6432Node roots, chosen by isX64. The trailing backslash lets names be appended
	 * directly.
	 */
	private static final String ODBC_INI_REG_PATH_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\ODBC\\ODBC.INI\\";
	private static final String ODBC_INI_REG_PATH_32 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\ODBC\\ODBC.INI\\";
	private static final String ODBCINST_INI_REG_PATH_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\ODBC\\ODBCINST.INI\\";
	private static final String ODBCINST_INI_REG_PATH_32 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\ODBC\\ODBCINST.INI\\";
	private static final KeyRegistry keyRegistry = WindowsRegistry
			.getInstance();

	@Override
	public void createDSN(DSN dsnObject, boolean replaceDSNIfExists)
			throws MissingKeyInDSNException, CouldNotCreateDSNException {

		// Validation runs first, so nothing is written when fields are missing or the DSN exists
		// without replacement.
		validateDSNObject(dsnObject, replaceDSNIfExists);

		// Also registers the DSN under "ODBC Data Sources" before any field is written. A later
		// field failure leaves that entry in place.
		String driverPath = readDriverPathFromRegistry(dsnObject);
		String dsnPath = (dsnObject.isX64() ? ODBC_INI_REG_PATH_64
				: ODBC_INI_REG_PATH_32) + dsnObject.getDSNName();

		setDsnFieldValue(dsnPath, "Database", dsnObject.getDatabase());
		setDsnFieldValue(dsnPath, "Description", dsnObject.getDescription());
		setDsnFieldValue(dsnPath, "Driver", driverPath);
		setDsnFieldValue(dsnPath, "Server", dsnObject.getServer());
		setDsnFieldValue(dsnPath, "Language", dsnObject.getLanguage());
		// getDSN reads this back as true only for the exact string "Yes".
		setDsnFieldValue(dsnPath, "Trusted_Connection",
				dsnObject.getTrustedConnection() ? "Yes" : "No");
	}

	private String readDriverPathFromRegistry(DSN dsnObject)
			throws MissingKeyInDSNException, CouldNotCreateDSNException {
		logger.debug("readDriverPathFromRegistry call");
		try {
			String driverRegPath = (dsnObject.isX64() ? ODBCINST_INI_REG_PATH_64
					: ODBCINST_INI_REG_PATH_32) + dsnObject.getDriverName();
			// This exception is caught below and rethrown as CouldNotCreateDSNException, so
			// callers see only the latter.
			if (!keyRegistry.keyExists(driverRegPath)) {
				throw new MissingKeyInDSNException("ODBC Registry key for driver '" + dsnObject.getDriverName()
						+ "' does not exist in the path " + driverRegPath);
			}

			String driverPath = keyRegistry.readRegistry(driverRegPath, "Driver").trim();

			// A null result means there was no %...% in the path, so the stored path is kept.
			String fixedPath = replaceEnvVarWithRealPath(driverPath);
			if (fixedPath != null) {
				driverPath = fixedPath;
			}

			//register the DSN under ODBC Data Sources
			keyRegistry.createKey((dsnObject.isX64() ? ODBC_INI_REG_PATH_64
					: ODBC_INI_REG_PATH_32) + "ODBC Data Sources",
					dsnObject.getDSNName(), dsnObject.getDriverName());
			return driverPath;
		} catch (Exception e) {
			logger.error("readDriverPathFromRegistry call failed:", e);
			throw new CouldNotCreateDSNException(
					"DSN was not created because: " + e.getMessage());
		}
	}

	/**
	 * this method validates that the DSN object isn't missing any critical
	 * fields.
	 * 
	 * @param dsnObject
	 *            that is being validated.
	 * @param replaceDSNIfExists
	 *            if it will replace the DSN if DSN exists
	 * @throws CouldNotCreateDSNException
	 *             fails if any of the critical fields is missing.
	 */
	private void validateDSNObject(DSN dsnObject, boolean replaceDSNIfExists)
			throws CouldNotCreateDSNException {

		if (dsnObject.getDatabase() == null
				|| dsnObject.getDatabase().equals("")
				|| dsnObject.getDriverName() == null
				|| dsnObject.getDriverName().equals("")
				|| dsnObject.getServer() == null
				|| dsnObject.getServer().equals("")
				|| dsnObject.getDSNName() == null
				|| dsnObject.getDSNName().equals("")) {
			throw new CouldNotCreateDSNException(
					"Some critical DSN fields are missing: " + dsnObject
							.toString());
		}

		//check dsn if exist
		String dsnRegistryPath = (dsnObject.isX64() ? ODBC_INI_REG_PATH_64
				: ODBC_INI_REG_PATH_32) + dsnObject.getDSNName();
		try {
			if (!replaceDSNIfExists && keyRegistry.keyExists(dsnRegistryPath)) {
				throw new CouldNotCreateDSNException(
						"DSN " + dsnObject.getDSNName() + " already exist");
			}
		} catch (IOException | InterruptedException e) {
			throw new CouldNotCreateDSNException(
					"DSN was not created because: " + e.getMessage());
		}
	}

	/**
	 * this method replaces driver path environment variable with actual value so
	 * it will be used by the registry.
	 * 
	 * @param driverPath
	 *            that was fetched from the registry that may contain
	 *            environment variable.
	 * @return the driver path with actual value of environment variable.
	 */
	private String replaceEnvVarWithRealPath(String driverPath) {

		// The greedy pattern spans from the first to the last percent sign. For example,
		// "%SystemRoot%\x.dll" has SystemRoot replaced by its value, then the remaining percent
		// signs are removed. An unset variable yields null and the replace throws, which the
		// caller turns into CouldNotCreateDSNException.
		Pattern p = Pattern.compile("%.*%");
		Matcher m = p.matcher(driverPath);
		if (m.find()) {
			String environmentVar = m.group().replaceAll("%", "");
			String path = System.getenv(environmentVar);
			return driverPath.replace(environmentVar, path).replaceAll("%", "");
		}
		return null;
	}

	/**
	 * this method sets the value for the DSN field.
	 * 
	 * @param dsnPath
	 *            that is the registry's path
	 * @param fieldName
	 *            that is the name of the field
	 * @param fieldValue
	 *            the value of the field
	 * @throws CouldNotCreateDSNException
	 *             may fail to write in registry
	 */
	private void setDsnFieldValue(String dsnPath, String fieldName,
			String fieldValue) throws CouldNotCreateDSNException {

		// Null or empty values are skipped with a warning, so when replacing, an older value under
		// that field name stays.
		if (fieldValue != null && !fieldValue.equals("")) {
			try {
				keyRegistry.createKey(dsnPath, fieldName, fieldValue);
			} catch (CouldNotCreateRegKeyException e) {
				throw new CouldNotCreateDSNException(
						"DSN was not created because CreatingRegKeyException "
								+ e.toString());
			}
		} else {
			logger.warn("DSN's field " + fieldName
					+ " wasn't initialized and might not function properly.");
		}
	}

	/**
	 * Returns "" rather than null for a missing, empty or unreadable field, so stringToBoolean can
	 * call equals directly.
	 */
	private String getDsnFieldValue(String dsnPath, String field) {
		try {
			String res = keyRegistry.readRegistry(dsnPath, field);
			// reg query prints the data after padding and ends it with blank lines
			if(res == null || (res = res.trim()).isEmpty()){
				logger.warn("the field {} wasn't initialized.", field);
				return "";
			}
			return res;
		} catch (IOException | RegKeyDoesNotExistException
				| InterruptedException e) {
			logger.warn("the field {} wasn't initialized.", field);
		}
		return "";
	}

	/**
	 * this method will return a DSN object by the given name of the DSN.
	 * 
	 * @param dsnName
	 *            of the actual DSN to get.
	 * @throws DSNDoesNotExistException
	 *             in case the DSN with the given name, doesn't exists.
	 */
	@Override
	public DSN getDSN(String dsnName) throws DSNDoesNotExistException {

		DSN ans = new DSN();
		String path = "";
		String dsnPath = null;
		try {
			// The native path is checked first, so if both exist, the 64-bit DSN is returned.
			if (keyRegistry
					.keyExists(ODBC_INI_REG_PATH_64 + dsnName)) {//64
				dsnPath = ODBC_INI_REG_PATH_64 + dsnName;
				path = ODBC_INI_REG_PATH_64;
			} else if (keyRegistry.keyExists(ODBC_INI_REG_PATH_32 + dsnName)) {//32
				dsnPath = ODBC_INI_REG_PATH_32 + dsnName;
				path = ODBC_INI_REG_PATH_32;
			}
		} catch (IOException | InterruptedException e) {
			throw new DSNDoesNotExistException(
					"could not find DSN because of: " + e.getMessage());
		}
		if (dsnPath == null || dsnPath.isEmpty()) {
			throw new DSNDoesNotExistException(
					"the DSN '" + dsnName + "' doesn't exist.");
		}
		ans.setDatabase(getDsnFieldValue(dsnPath, "Database"));
		// The driver name is the value stored under the DSN's name in "ODBC Data Sources", as
		// createDSN writes it.
		ans.setDriverName(getDsnFieldValue(path + "ODBC Data Sources", dsnName));
		ans.setDriverPath(getDsnFieldValue(dsnPath, "Driver"));
		ans.setServer(getDsnFieldValue(dsnPath, "Server"));
		ans.setLanguage(getDsnFieldValue(dsnPath, "Language"));
		ans.setDescription(getDsnFieldValue(dsnPath, "Description"));
		ans.setTrustedConnection(
				stringToBoolean(getDsnFieldValue(dsnPath, "Trusted_Connection")));
		ans.setDSNName(dsnName);
		return ans;
	}

	private boolean stringToBoolean(String bool) {
		// Case-sensitive. Anything other than "Yes", including "", is false.
		return bool.equals("Yes");
	}
}
