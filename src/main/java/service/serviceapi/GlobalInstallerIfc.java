package service.serviceapi;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import service.serviceapi.daletconfigurationsservice.CouldNotCreateDSNException;
import service.serviceapi.daletconfigurationsservice.CouldNotCreateLicenseException;
import service.serviceapi.daletconfigurationsservice.CouldNotGetClientPluginsFromRegistryException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifyDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifyLicenseKeyException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifytClientPluginsInRegistryException;
import service.serviceapi.daletconfigurationsservice.CouldNotParseDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.CouldNotReadLicenseException;
import service.serviceapi.daletconfigurationsservice.CouldNotReadMachineKeyException;
import service.serviceapi.daletconfigurationsservice.DSN;
import service.serviceapi.daletconfigurationsservice.DSNDoesNotExistException;
import service.serviceapi.daletconfigurationsservice.MissingKeyInDSNException;

/**
 * The installer service as published over JMX (MBean interface). Long operations (add, delete)
 * return once queued; their outcome, and the outcome of the others, also arrives as notifications
 * of package service.serviceapi.notifications. Versions are identified by their revision.
 */
public interface GlobalInstallerIfc
{

    /**
     * Queues the install of a version from its setup file (named
     * DaletPlus_&lt;version&gt;_&lt;revision&gt;_&lt;language&gt;_&lt;x64|x86&gt;.exe).
     */
    void addDaletInstallation(String daletVersionSetupPath, boolean withoutJavaInstallation, String user, String password)
            throws IOException, OperationFailedException;

    /**
     * As addDaletInstallation, then configures the new version from version configureFrom.
     */
    void addDaletInstallationAndConfigure(String daletVersionSetupPath, long configureFrom, boolean withoutJavaInstallation,
            String user, String password) throws IOException, OperationFailedException, InterruptedException;

    void activateDaletInstallation(long revisionId, String daletServiceUser, String daletServicePassword)
            throws IllegalInstallationStateException, OperationFailedException, IOException;

    void switchActiveDaletInstallation(long toVersionId, String daletServiceUser, String daletServicePassword,
            boolean deleteCurrentLogs) throws IllegalInstallationStateException, OperationFailedException, IOException;

    void deactivateDaletInstallation() throws IllegalInstallationStateException, IOException, OperationFailedException;

    /**
     * Queues the removal of an installed, inactive version.
     */
    void deleteDaletInstallation(long revisionId);

    boolean hasActiveDaletInstallation();

    DaletInstallationDescriptor getActiveDaletInstallation() throws IllegalInstallationStateException, InterruptedException;

    /**
     * Revision of the installer itself, or "Unrecognized version".
     */
    String getDaletInstallerVersion();

    /**
     * True when the revision is installed with exactly this version string.
     */
    boolean hasDaletInstallation(long revisionId, String version) throws InterruptedException;

    List<DaletInstallationDescriptor> getInstalledVersions() throws InterruptedException;

    DaletInstallationDescriptor getDaletInstallation(long revisionId)
            throws NoSuchInstallationOnHostException, InterruptedException, IOException;

    void startDaletInstallation() throws InterruptedException, IllegalInstallationStateException, OperationFailedException;

    void stopDaletInstallation() throws InterruptedException, OperationFailedException, IllegalInstallationStateException;

    /**
     * Lets queued adds finish, then stops the service process.
     */
    void shutdown() throws IOException;

    /**
     * Current time of the host in milliseconds.
     */
    long ping() throws IOException;

    /**
     * Configures every installed version from the active one.
     */
    void configureVersionsFromActive(boolean sendNotifications) throws InterruptedException;

    void configureVersion(long revisionId, long configureFrom, boolean isConfigureWhenDone)
            throws OperationFailedException, IllegalInstallationStateException;

    boolean isVersionConfigured(long revisionId) throws OperationFailedException, IllegalInstallationStateException;

    String getClientLicense(DaletInstallationDescriptor daletInstallationDescriptor) throws CouldNotReadLicenseException;

    void setClientLicense(long revisionId, String license) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    String getServerLicense(DaletInstallationDescriptor daletInstallationDescriptor) throws CouldNotReadLicenseException;

    void setServerLicense(long revisionId, String license) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    String getOneCutLicense(DaletInstallationDescriptor daletInstallationDescriptor) throws CouldNotReadLicenseException;

    void setOneCutLicense(long revisionId, String license) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    String getWebServiceLicense(DaletInstallationDescriptor daletInstallationDescriptor) throws CouldNotReadLicenseException;

    void setWebServiceLicense(long revisionId, String license)
            throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    String getDispatchLicense(DaletInstallationDescriptor daletInstallationDescriptor) throws CouldNotReadLicenseException;

    void setDispatchLicense(long revisionId, String license) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    /**
     * Hardware keys of the host: "3.5" and "1.4" mapped to their key.
     */
    Map<String, String> getMachineKeys() throws CouldNotReadMachineKeyException, InterruptedException;

    void createDSN(DSN dsn, boolean overwrite) throws MissingKeyInDSNException, CouldNotCreateDSNException;

    DSN getDSN(String name) throws DSNDoesNotExistException;

    ModulesDeployment getModulesDeployment(long revisionId)
            throws CouldNotParseDaletSoftwareXmlException, CouldNotGetClientPluginsFromRegistryException;

    void setModulesDeployment(long revisionId, ModulesDeployment modulesDeployment)
            throws CouldNotModifyDaletSoftwareXmlException, CouldNotModifytClientPluginsInRegistryException;

    /**
     * Starts (enabled) or stops the monitoring agent of the host; the two strings are the
     * account its service runs as.
     */
    void setDashboard(long revisionId, boolean enabled, String user, String password);

    Map<String, Integer> getDaletPlusClientPlugins(long revisionId) throws IOException;
}
