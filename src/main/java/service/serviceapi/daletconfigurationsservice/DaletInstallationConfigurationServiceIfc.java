package service.serviceapi.daletconfigurationsservice;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.IOException;
import java.util.Map;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.GlobalInstallerIfc;
import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.ModulesDeployment;

/**
 * Configuration side of the installer: copying a version's configuration, licence keys, machine
 * keys, ODBC data sources, modules deployment and the dashboard. Results are reported as
 * notifications of the installer service set with setDaletInstallerService.
 */
public interface DaletInstallationConfigurationServiceIfc
{

    /**
     * The installer service whose notifications report the results; set before any other call.
     */
    void setDaletInstallerService(GlobalInstallerIfc daletInstallerService);

    /**
     * Copies the configuration of one version to another; force regenerates files that exist.
     */
    void configureVersion(long versionToConfigureID, long versionToGetConfigurationFromID, boolean force)
            throws OperationFailedException, IllegalInstallationStateException;

    boolean isVersionConfigured(long versionID) throws OperationFailedException, IllegalInstallationStateException;

    String getClientLicense(DaletInstallationDescriptor installationDescriptor) throws CouldNotReadLicenseException;

    String getOneCutLicense(DaletInstallationDescriptor installationDescriptor) throws CouldNotReadLicenseException;

    String getWebServiceLicense(DaletInstallationDescriptor installationDescriptor) throws CouldNotReadLicenseException;

    String getServerLicense(DaletInstallationDescriptor installationDescriptor) throws CouldNotReadLicenseException;

    String getDispatchLicense(DaletInstallationDescriptor installationDescriptor) throws CouldNotReadLicenseException;

    void setClientLicense(long versionId, String licenseValue)
            throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    void setOneCutLicense(long versionId, String licenseValue)
            throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    void setWebServiceLicense(long versionId, String licenseValue)
            throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    void setServerLicense(long versionId, String licenseValue)
            throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    void setDispatchLicense(long versionId, String licenseValue)
            throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    /**
     * Hardware keys of the host: "3.5" and "1.4" mapped to their key.
     */
    Map<String, String> getMachineKeys() throws CouldNotReadMachineKeyException, InterruptedException;

    /**
     * Writes the DSN; an existing one is replaced only when modifiable is true.
     */
    void createDSN(DSN dsnObject, boolean modifiable) throws MissingKeyInDSNException, CouldNotCreateDSNException;

    DSN getDSN(String dsnName) throws DSNDoesNotExistException;

    ModulesDeployment getModulesDeployment(long revisionId)
            throws CouldNotParseDaletSoftwareXmlException, CouldNotGetClientPluginsFromRegistryException;

    void setModulesDeployment(long revisionId, ModulesDeployment modulesDeployment)
            throws CouldNotModifyDaletSoftwareXmlException, CouldNotModifytClientPluginsInRegistryException;

    /**
     * Starts (with the given service account) or stops the monitoring agent of the host.
     */
    void setDashboard(long versionId, boolean toStart, String userNameNscpService, String passwordNscpService);

    /**
     * Client plugins of a version as first deployed (from its data folder).
     */
    Map<String, Integer> getDaletPlusClientPlugins(long revisionId) throws IOException;
}
