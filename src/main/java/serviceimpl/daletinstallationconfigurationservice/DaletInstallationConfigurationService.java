/*
 * Applies configuration to installed Dalet versions on the local host. It copies configuration
 * from one version to another, reads and writes per-version license keys, reads machine keys
 * through an external command, and creates and reads ODBC DSNs. It also reads and writes which
 * application servers and client plugins a version deploys, and starts or stops the NSClient++
 * service through batch files. Most operations turn a version ID into an installation descriptor
 * or data directory through the installer service. That service must be a DaletInstallerService
 * and must be set through setDaletInstallerService first, since results go out through its
 * sendNotification. Write operations report failures as error notifications, and the license
 * setters end with a done notification even after an error.
 */
package serviceimpl.daletinstallationconfigurationservice;

import com.dalet.daletinstallation.tools.daletinstallercmdwrapper.DaletInstallerCmdWrapperImpl;
import com.dalet.daletinstallation.tools.daletinstallercmdwrapper.exceptions.CommandRunException;
import com.dalet.daletinstallation.tools.daletinstallercmdwrapper.exceptions.XMLparsingException;
import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javas.DaletInstallerCmdResultXmlFormat;

import javax.management.NotificationBroadcasterSupport;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.jdom.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.GlobalInstallerIfc;
import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.InstallationConfigurationState;
import service.serviceapi.ModulesDeployment;
import service.serviceapi.NoSuchInstallationOnHostException;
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
import service.serviceapi.daletconfigurationsservice.DaletInstallationConfigurationServiceIfc;
import service.serviceapi.daletconfigurationsservice.MissingKeyInDSNException;
import service.serviceapi.notifications.DaletInstallationGenericErrorNotification;
import service.serviceapi.notifications.DaletInstallationGenericInfoNotification;
import service.serviceapi.notifications.DaletInstallationGenericWarnNotification;
import service.serviceapi.notifications.configureinstallation.ConfigureInstallationDoneNotification;
import service.serviceapi.notifications.configureinstallation.ConfigureInstallationErrorNotification;
import service.serviceapi.notifications.createdsn.CreateDSNDoneNotification;
import service.serviceapi.notifications.createdsn.CreateDSNErrorNotification;
import service.serviceapi.notifications.modulesdeployment.ModulesDeploymentDoneNotification;
import service.serviceapi.notifications.modulesdeployment.ModulesDeploymentErrorNotification;

import serviceimpl.DaletInstallationPathProvider;
import serviceimpl.DaletInstallerService;
import serviceimpl.tools.DaletAppsLicensingUtil;
import serviceimpl.tools.KeyRegistryWrapper;
import serviceimpl.tools.LicenseRegistrationApi;
import serviceimpl.tools.ODBCManagerIfc;
import serviceimpl.tools.ODBCManagerImpl;
import serviceimpl.tools.report.ActionReport;
import serviceimpl.tools.report.ActionReportItem;
import serviceimpl.tools.versionconfiguration.MainConfiguratorIfc;
import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;

import tools.dalletinstallationinfofileutils.versioninfo.BadDaletInstallationInfoFileException;

/**
 * Extends NotificationBroadcasterSupport, but every notification in this class is sent through the
 * installer service rather than through this broadcaster.
 */
public class DaletInstallationConfigurationService extends NotificationBroadcasterSupport implements DaletInstallationConfigurationServiceIfc {

    
    /**
     * Shared by all instances, because it is static.
     */
    private static final Logger logger = LoggerFactory.getLogger(DaletInstallationConfigurationService.class);
    /**
     * Injected through the constructor. It does the actual copying of configuration between
     * versions and answers isVersionConfigured.
     */
    private MainConfiguratorIfc mainConfigurator;
    /**
     * Not set by either constructor, so it stays null until setDaletInstallerService is called.
     * Every method that casts it to DaletInstallerService throws ClassCastException if another
     * implementation is supplied.
     */
    private GlobalInstallerIfc daletInstallerService;
    /**
     * Created by the injecting constructor and used only by createDSN and getDSN.
     */
    private ODBCManagerIfc odbcManager;
    /**
     * Replaces the OS-based base registry key when the version directory reports a 64-bit version.
     * A version-specific key is then tried by appending "." and the revision ID.
     */
    private static final String X64_REG_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Dalet";
    /**
     * Looked up inside a version's data directory when reading or writing application servers
     * deployment.
     */
    private static final String DALET_SOFTWARE_XML = "daletSoftware.xml";
    /**
     * Resolved against the version data directory when client plugins deployment is read from the
     * registry.
     */
    public static final String CLIENT_APPS_INI = "daletPlusClientPlugins.ini";
    
    
    @Override
	public void setDaletInstallerService(GlobalInstallerIfc daletInstallerService) {
		// Must run before any method that sends notifications or resolves a version, because the
		// constructors leave this field null.
		this.daletInstallerService = daletInstallerService;
	}
    
    /**
     * Guice injects this constructor. The ODBC manager is created here directly rather than
     * injected.
     */
    @Inject
    public DaletInstallationConfigurationService(MainConfiguratorIfc mainConfigurator) {
        this.mainConfigurator  = mainConfigurator;
        this.odbcManager = new ODBCManagerImpl();
    }
    
    /**
     * Leaves every field null. Only main uses it, and setDashboard is the one path that needs none
     * of these fields.
     */
    private DaletInstallationConfigurationService(){
        
    }
     
    @Override
    public void configureVersion(long versionToConfigureID,
            long versionToGetConfigurationFromID, boolean force) throws OperationFailedException {
     
        // Any exception from configuring or from sending the report notifications ends up in the
        // catch below. That path sends an error notification and throws, so no done notification
        // is sent for a failed configuration.
        try {
            ActionReport actionReport = mainConfigurator.configureVersion(versionToConfigureID, versionToGetConfigurationFromID, force);
            // Forwards the report's errors, warnings and infos as notifications before the done
            // notification is sent.
            sendNotifications(actionReport);
        }catch (Exception e) {
            logger.error(e.getMessage(), e);
            ((DaletInstallerService) daletInstallerService).sendNotification(new ConfigureInstallationErrorNotification(versionToConfigureID, e));
            throw new OperationFailedException(e);
        } 
        
        // Configuration has already succeeded here. A failure to re-read the descriptor only
        // changes what the done notification carries.
        DaletInstallationDescriptor daletInstallationDescriptor;
		
        try {
			// On failure this falls back to a placeholder descriptor with the requested ID,
			// revision "-1", state UNRECOGNIZED and name "Unknown", so the done notification is
			// still sent.
			daletInstallationDescriptor = daletInstallerService.getDaletInstallation(versionToConfigureID);
		} catch (Exception e) {
			//TODO: fetch again or leave invalid object?
			//currently leaving invalid
			daletInstallationDescriptor = new DaletInstallationDescriptor(versionToConfigureID, "-1", DaletInstallationState.UNRECOGNIZED, new InstallationConfigurationState(), "Unknown", false);
		}
        
        ((DaletInstallerService) daletInstallerService).sendNotification(new ConfigureInstallationDoneNotification(daletInstallationDescriptor));
    }

    
    
    @Override
    public boolean isVersionConfigured(long versionID) throws OperationFailedException{
        
        // Delegates to the configurator; any OperationFailedException it throws reaches the caller
        // unchanged.
        return  mainConfigurator.isVersionConfigured(versionID);
        
    }
    
    /**
     * Sends all error items first, then warnings, then infos. Only error items carry their
     * exception into the notification.
     */
    private void sendNotifications(ActionReport report){
        for (ActionReportItem reportItem : report.getErrorList()) {
            ((DaletInstallerService) daletInstallerService).sendNotification(new DaletInstallationGenericErrorNotification(reportItem.getException(), reportItem.getMsg()));
        }
        
        for (ActionReportItem reportItem : report.getWarnList()) {
            ((DaletInstallerService) daletInstallerService).sendNotification(new DaletInstallationGenericWarnNotification(reportItem.getMsg()));
        }
        
        for (ActionReportItem reportItem : report.getInfoList()) {
            ((DaletInstallerService) daletInstallerService).sendNotification(new DaletInstallationGenericInfoNotification(reportItem.getMsg()));
        }
    }

    @Override
    public String getClientLicense(DaletInstallationDescriptor installationDescriptor) throws CouldNotReadLicenseException {
         // Reads the value through the static licensing API for the given descriptor. The result
         // is logged at debug level and returned unchanged.
         String ans = LicenseRegistrationApi.getClientLicense(installationDescriptor);
         logger.debug("client license is: {}", ans);
         return ans;
    }
    
    @Override
    public String getOneCutLicense(DaletInstallationDescriptor installationDescriptor) throws CouldNotReadLicenseException {
        // Same flow as getClientLicense, for the OneCut license.
        String ans = LicenseRegistrationApi.getOneCutLicense(installationDescriptor);
        logger.debug("oneCut license is: {}", ans);
        return ans;
    }
    
    @Override
    public String getWebServiceLicense(DaletInstallationDescriptor installationDescriptor) throws CouldNotReadLicenseException {
        // Same flow as getClientLicense, for the WebService license.
        String ans = LicenseRegistrationApi.getWebServiceLicense(installationDescriptor);
        logger.debug("webService license is: {}", ans);
        return ans;
    }
    
    @Override
    public void setClientLicense(long versionId, String licenseValue) {
        // Stays null if the first lookup fails, and the done notification below is then built from
        // null.
        DaletInstallationDescriptor daletInstallationDescriptor = null;
        //fetch again to update license value
        try {
			// The descriptor is fetched once to locate the installation for writing, and again
			// afterwards so the done notification reflects the new license value.
			daletInstallationDescriptor = daletInstallerService.getDaletInstallation(versionId);
			LicenseRegistrationApi.setClientLicense(daletInstallationDescriptor, licenseValue);
			daletInstallationDescriptor = daletInstallerService.getDaletInstallation(versionId);
        } catch (CouldNotCreateLicenseException | CouldNotModifyLicenseKeyException 
				| IOException | NoSuchInstallationOnHostException e) {
        	((DaletInstallerService) daletInstallerService).sendNotification(new ConfigureInstallationErrorNotification(versionId, e));
		} catch (InterruptedException e) {
			// The interrupt flag is restored after the error notification, so callers further up
			// can still see the interruption.
			logger.warn("Caught Interrupted exception while trying to set Client License key, this should not happen and means that normalizer was requested to stop during this operation!");
            ((DaletInstallerService) daletInstallerService).sendNotification(new ConfigureInstallationErrorNotification(versionId, e));
			Thread.currentThread().interrupt();
		}
        
        ((DaletInstallerService) daletInstallerService).sendNotification(new ConfigureInstallationDoneNotification(daletInstallationDescriptor));
    }


    @Override
    public void setOneCutLicense(long versionId, String licenseValue) {
        // Same fetch, write and re-fetch pattern as setClientLicense, for the OneCut license.
        DaletInstallationDescriptor daletInstallationDescriptor = null;
        try {
			// If this fetch fails, the descriptor stays null and the done notification is still
			// sent.
			daletInstallationDescriptor = daletInstallerService.getDaletInstallation(versionId);
			LicenseRegistrationApi.setOneCutLicense(daletInstallationDescriptor, licenseValue);
			daletInstallationDescriptor = daletInstallerService.getDaletInstallation(versionId);
        } catch (CouldNotCreateLicenseException | CouldNotModifyLicenseKeyException
				| IOException | NoSuchInstallationOnHostException e) {
        	((DaletInstallerService) daletInstallerService).sendNotification(new ConfigureInstallationErrorNotification(versionId, e));
		} catch (InterruptedException e) {
			// The error is reported and the interrupt flag restored, then control falls through to
			// the done notification.
			logger.warn("Caught Interrupted exception while trying to set OneCut License key, this should not happen and means that normalizer was requested to stop during this operation!");
            ((DaletInstallerService) daletInstallerService).sendNotification(new ConfigureInstallationErrorNotification(versionId, e));
			Thread.currentThread().interrupt();
		}
        
        ((DaletInstallerService) daletInstallerService).sendNotification(new ConfigureInstallationDoneNotification(daletInstallationDescriptor));
    }
    
    @Override
    public void setWebServiceLicense(long versionId, String licenseValue) {
        // Same fetch, write and re-fetch pattern as setClientLicense, for the WebService license.
        DaletInstallationDescriptor daletInstallationDescriptor = null;
        try {
			// A failure here or in the write skips the re-fetch. The done notification then
			// carries the first descriptor, or null.
			daletInstallationDescriptor = daletInstallerService.getDaletInstallation(versionId);
			LicenseRegistrationApi.setWebServiceLicense(daletInstallationDescriptor, licenseValue);
			daletInstallationDescriptor = daletInstallerService.getDaletInstallation(versionId);
        } catch (CouldNotCreateLicenseException | CouldNotModifyLicenseKeyException
				| IOException | NoSuchInstallationOnHostException e) {
        	((DaletInstallerService) daletInstallerService).sendNotification(new ConfigureInstallationErrorNotification(versionId, e));
        	
		} catch (InterruptedException e) {
			// The interrupt is reported as an error, and the flag is set again before continuing.
			logger.warn("Caught Interrupted exception while trying to set WebService (API2) License key, this should not happen and means that normalizer was requested to stop during this operation!");
            ((DaletInstallerService) daletInstallerService).sendNotification(new ConfigureInstallationErrorNotification(versionId, e));
			Thread.currentThread().interrupt();
		}
        
        ((DaletInstallerService) daletInstallerService).sendNotification(new ConfigureInstallationDoneNotification(daletInstallationDescriptor));
    }
    
    @Override
    public String getServerLicense(DaletInstallationDescriptor installationDescriptor) throws CouldNotReadLicenseException {
        // Unlike the client, OneCut and WebService getters, this returns the value without logging
        // it.
        return LicenseRegistrationApi.getServerLicense(installationDescriptor);
    }
    
    @Override
    public Map<String, String> getMachineKeys() throws CouldNotReadMachineKeyException, InterruptedException {
    	// Each call below runs the external command separately. The first failure propagates, so a
    	// partial map is never returned.
    	Map<String, String> res = new HashMap<>();
    	// The "3.5" entry is read with the 1.4 flag false, and the "1.4" entry with it true.
    	res.put("3.5", getSingleMachineKey(false));
    	res.put("1.4", getSingleMachineKey(true));
    	return res;
    }
    
    private String getSingleMachineKey(boolean isDalet1_4) throws CouldNotReadMachineKeyException, InterruptedException  {
    	// A relative path, so where the executable is found depends on how the wrapper resolves
    	// it.
    	String installerCmdPath = "batches/DaletInstallerCmd.exe";
    	DaletInstallerCmdWrapperImpl cmdWrapper = new DaletInstallerCmdWrapperImpl(installerCmdPath);
        try {
            DaletInstallerCmdResultXmlFormat result = cmdWrapper.getMachineKey(isDalet1_4);
            // The error code is compared as text, ignoring case. Any value other than "0" is
            // logged with its verbal description and turned into CouldNotReadMachineKeyException.
            if (!(result.getOpRes().getErrorCode().equalsIgnoreCase("0"))) { 
                    logger.error("Dalet installer cmd returned error different then 0, error is {} verbal description {}", result.getOpRes().getErrorCode(), result.getOpRes().getVerbalDescription()); 
                    throw new CouldNotReadMachineKeyException("Dalet installer cmd returned error different then 0, error is " + result.getOpRes().getErrorCode() + " verbal description "+ result.getOpRes().getVerbalDescription(),null); 
            } 
            else
                return result.getHardwareKey().getValue();
        } catch (XMLparsingException | CommandRunException e) {
            logger.error("DaletInstallerCmd Could not run -MachineKey Command , error is " +  e.getClass().getSimpleName() + ": " + e.toString(), e);
            throw new CouldNotReadMachineKeyException("DaletInstallerCmd Could not run -MachineKey Command, error is XmlParsingException: "+e.toString(),e);        
        }
       
            
    }

    @Override
    public void setServerLicense(long versionId, String licenseValue) {
        // Same fetch, write and re-fetch pattern as the other license setters, except for the
        // running-service case handled below.
        DaletInstallationDescriptor daletInstallationDescriptor = null;
        try {
			daletInstallationDescriptor = daletInstallerService.getDaletInstallation(versionId);
			LicenseRegistrationApi.setServerLicense(daletInstallationDescriptor, licenseValue);
			daletInstallationDescriptor = daletInstallerService.getDaletInstallation(versionId);

        } catch (CouldNotCreateLicenseException | CouldNotModifyLicenseKeyException
				| IOException | NoSuchInstallationOnHostException e) {
			// When the failure message says the Dalet service is running, the error is reported
			// and the descriptor re-read, so the done notification shows the current state. A
			// failure of that re-read is only logged.
			if (e.getMessage().contains("ATTENTION! Dalet Service is running")) {
				try {
					((DaletInstallerService) daletInstallerService)
							.sendNotification(new ConfigureInstallationErrorNotification(versionId, e));
					daletInstallationDescriptor = daletInstallerService.getDaletInstallation(versionId);
				} catch (Exception e1) {
					logger.error(e1.getMessage(), e1);
				}
			} else {
				((DaletInstallerService) daletInstallerService)
						.sendNotification(new ConfigureInstallationErrorNotification(versionId, e));
			}
		} catch (InterruptedException e) {
			// The interruption is reported as an error and the interrupt flag is restored.
			logger.warn("Caught Interrupted exception while trying to set Server License key , this should not happen and means that normelizer was requested to stop during this operation !");
            ((DaletInstallerService) daletInstallerService).sendNotification(new ConfigureInstallationErrorNotification(versionId, e));
			Thread.currentThread().interrupt();
		}
        
        ((DaletInstallerService) daletInstallerService).sendNotification(new ConfigureInstallationDoneNotification(daletInstallationDescriptor));
    }
    
    @Override
    public String getDispatchLicense(DaletInstallationDescriptor installationDescriptor) throws CouldNotReadLicenseException {
        // Delegates to the static licensing API for the given descriptor, without logging the
        // value.
        return LicenseRegistrationApi.getDispatchLicense(installationDescriptor);
    }
    
    @Override
    public void setDispatchLicense(long versionId, String licenseValue) {
        // Same fetch, write and re-fetch pattern as setClientLicense, for the dispatch server
        // license.
        DaletInstallationDescriptor daletInstallationDescriptor = null;
        try {
			daletInstallationDescriptor = daletInstallerService.getDaletInstallation(versionId);
			LicenseRegistrationApi.setDispatchLicense(daletInstallationDescriptor, licenseValue);
			daletInstallationDescriptor = daletInstallerService.getDaletInstallation(versionId);

        } catch (CouldNotCreateLicenseException | CouldNotModifyLicenseKeyException
				| IOException | NoSuchInstallationOnHostException e) {
        	((DaletInstallerService) daletInstallerService).sendNotification(new ConfigureInstallationErrorNotification(versionId, e));
		} catch (InterruptedException e) {
			// The error notification is sent and the interrupt flag restored, after which the done
			// notification still goes out.
			logger.warn("Caught Interrupted exception while trying to set Dispatch Server License key , this should not happen and means that normelizer was requested to stop during this operation !");
            ((DaletInstallerService) daletInstallerService).sendNotification(new ConfigureInstallationErrorNotification(versionId, e));
			Thread.currentThread().interrupt();
		}
        ((DaletInstallerService) daletInstallerService).sendNotification(new ConfigureInstallationDoneNotification(daletInstallationDescriptor));
    }

    @Override
    public void createDSN(DSN dsnObject, boolean modifiable) throws MissingKeyInDSNException, CouldNotCreateDSNException {
        // A failure sends an error notification and then rethrows the same exception, so the
        // caller both gets notified and sees the failure. The done notification is sent only on
        // success, for example "DSN [Main] created" for a DSN named Main.
        try {
            odbcManager.createDSN(dsnObject, modifiable);
        }  catch (MissingKeyInDSNException | CouldNotCreateDSNException e){
        	logger.warn("sendNotification CreateDSNErrorNotification");
            ((DaletInstallerService) daletInstallerService).sendNotification(new CreateDSNErrorNotification("Failed to create DSN: " + e.getMessage(), e));
            throw e;
        }
        logger.info("Sending Create DSN Done Notification for {}", dsnObject.getDSNName());
         ((DaletInstallerService) daletInstallerService).sendNotification(new CreateDSNDoneNotification("DSN [" + dsnObject.getDSNName() + "] created"));
    }

    @Override
    public DSN getDSN(String dsnName) throws DSNDoesNotExistException {
        // Delegates to the ODBC manager; a missing DSN surfaces as DSNDoesNotExistException.
        return this.odbcManager.getDSN(dsnName);
    }
    
	@Override
	public ModulesDeployment getModulesDeployment(long revisionId) throws CouldNotParseDaletSoftwareXmlException,
			CouldNotGetClientPluginsFromRegistryException {
		// Each map is filled from its own source: application servers from the version's XML file,
		// client plugins from the registry.
		ModulesDeployment modulesDeployment = new ModulesDeployment();
		DaletVersionDirectoryUtils daletVersionDirectoryUtils = ((DaletInstallerService) daletInstallerService).getVersionDirUtils();
        DaletInstallationDescriptor installationDescriptor;
		try {
			// Turns the version's info file into a descriptor. A missing or unreadable file is
			// reported as CouldNotGetClientPluginsFromRegistryException, even though no registry
			// read has happened yet.
			installationDescriptor = daletVersionDirectoryUtils.fileInfoToVersionDescriptorFunction
					.transform(daletVersionDirectoryUtils.getVersionFileInfo(revisionId));
		} catch (FileNotFoundException | BadDaletInstallationInfoFileException e) {
			logger.error(e.getMessage(), e);
			throw new CouldNotGetClientPluginsFromRegistryException(e.getMessage());
		}
		DaletAppsLicensingUtil appsUtil = new DaletAppsLicensingUtil(installationDescriptor);
        // Null when the version directory rejects the revision. Later File lookups then resolve
        // the file name on its own, as new File with a null parent does.
        String dataDir = getRevisionDataDir(revisionId);
		// Null when the XML file is absent, so callers may receive a deployment with no
		// application servers map.
		Map<String, Integer> applicationServersDeployment =
				getApplicationServersDeployment(revisionId, appsUtil, dataDir);
		modulesDeployment.setApplicationServers(applicationServersDeployment);
		Map<String, Integer> dpClientPlugins = getDPClientPluginsDeployment(revisionId, appsUtil, dataDir);
		modulesDeployment.setClientPlugins(dpClientPlugins);
		return modulesDeployment;
	}

	@Override
	public void setModulesDeployment(long revisionId, ModulesDeployment modulesDeployment)
			throws CouldNotModifyDaletSoftwareXmlException, CouldNotModifytClientPluginsInRegistryException {
		// Resolved before the descriptor, so a bad revision can log a data-directory error before
		// failing on the info file.
		String dataDir = getRevisionDataDir(revisionId);
		DaletVersionDirectoryUtils daletVersionDirectoryUtils = ((DaletInstallerService) daletInstallerService).getVersionDirUtils();
		DaletInstallationDescriptor installationDescriptor;
		try {
			installationDescriptor = daletVersionDirectoryUtils.fileInfoToVersionDescriptorFunction
					.transform(daletVersionDirectoryUtils.getVersionFileInfo(revisionId));
			
		} catch (FileNotFoundException | BadDaletInstallationInfoFileException e) {
			((DaletInstallerService) daletInstallerService).sendNotification(
					new ModulesDeploymentErrorNotification(revisionId, e));
			// A descriptor failure is reported as a client-plugins registry error after the error
			// notification.
			throw new CouldNotModifytClientPluginsInRegistryException(e.getMessage());
		}
        DaletAppsLicensingUtil appsUtil = new DaletAppsLicensingUtil(installationDescriptor);
        // Application servers are written before client plugins. If the plugin step fails, the XML
        // file has already been changed and is not restored.
        try {
			// A missing XML file only logs inside this call, so the method continues to the plugin
			// step as if it had succeeded.
			setApplicationServers(modulesDeployment, dataDir, appsUtil);
		} catch (CouldNotModifyDaletSoftwareXmlException e) {
			((DaletInstallerService) daletInstallerService).sendNotification(
					new ModulesDeploymentErrorNotification(revisionId, e));
			throw e;
		}
		logger.debug("Has successfully set application servers deployment for version: {}", revisionId);
        try {
			// Writes the client plugins map to the registry key resolved for this revision.
			setDPClientPlugins(revisionId, modulesDeployment, appsUtil);
		} catch (CouldNotModifytClientPluginsInRegistryException e) {
			((DaletInstallerService) daletInstallerService).sendNotification(
					new ModulesDeploymentErrorNotification(revisionId, e));
			throw e;
		}
        logger.debug("Has successfully set client plugins deployment for version: {}", revisionId);

		// Both steps succeeded, so only the descriptor lookup can fail here. That failure becomes
		// a generic error notification instead of the done notification.
		try {
			((DaletInstallerService) daletInstallerService).sendNotification(new ModulesDeploymentDoneNotification(daletInstallerService.getDaletInstallation(revisionId)));
			
		} catch (Exception e) {
			((DaletInstallerService) daletInstallerService).sendNotification(new DaletInstallationGenericErrorNotification(e, "Failed to get DaletInstallationDescriptor in order to send ModulesDeploymentDoneNotification"));				
		}
	}
	
	  @Override
	    public void setDashboard(long versionId ,boolean toStart , String userNameNscpService , String passwordNscpService) {
		
		// The version ID is not passed to either branch. Starting needs the service credentials,
		// while stopping needs none.
		if(toStart){
			startNSClientService(userNameNscpService, passwordNscpService);
		}
		else{
			stopNSClientService();
		}
		
	}
	  
	private void startNSClientService(String userNameNscpService, String passwordNscpService) {
		// Built from the Program Files directory, preferring the 32-bit location. Both batch files
		// are expected in the same subdirectory.
		String startBatchPath= (getProgramFilesDirOnLocalHost()+"\\NSClient++\\NSClient++\\startService.bat");
		
		// A missing batch file is only logged. The caller gets no exception and no notification.
		if(!new File(startBatchPath).exists()){
			logger.error("{} doesnt exist", startBatchPath);
			return;
		}
		// The credentials are added as separate arguments rather than concatenated into the parsed
		// string, so parsing cannot split them on spaces.
		CommandLine command = CommandLine.parse(startBatchPath);
		command.addArgument(userNameNscpService);
		command.addArgument(passwordNscpService);
		
		runNSClientBatch(command);
		
	}
	
	private void stopNSClientService() {
		String stopBatchPath= (getProgramFilesDirOnLocalHost()+"\\NSClient++\\NSClient++\\stopService.bat");
		
		// As with starting, a missing stop batch only logs and returns.
		if(!new File(stopBatchPath).exists()){
			logger.error("{} doesnt exist", stopBatchPath);
			return;
		}
		
		CommandLine command = CommandLine.parse(stopBatchPath);

		runNSClientBatch(command);	
	}

	private void runNSClientBatch(CommandLine command) {
		// only the executable is logged, the arguments may hold credentials
		logger.debug("going to execute: {}", command.getExecutable());
		// The single-stream PumpStreamHandler sends both standard output and standard error into
		// this buffer. The buffer is read after a failure too.
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		String output = "";
		
		 try {
			// A new executor is created for each run. DefaultExecutor treats a non-zero exit value
			// as failure by throwing, which lands in the catch below.
			DefaultExecutor executor = new DefaultExecutor();
			executor.setStreamHandler(new PumpStreamHandler(stdout));
			executor.execute(command);
			output = stdout.toString();
			logger.info("Command execute successfully with message: {}", output);
			
		} catch (Exception e) {
			output = stdout.toString();
			String errorMessage = "Failed to execute tabcmd command: " + command.getExecutable() + " output:" + output
					+ "Exception: " + e;
			logger.error(output);
			logger.error(errorMessage, e);
		}
		 
	}
	

	@Override
	public Map<String, Integer> getDaletPlusClientPlugins(long revisionId) throws IOException {
		// Resolves the descriptor the same way as getModulesDeployment, but reports info-file
		// failures as IOException with the original cause attached.
		DaletVersionDirectoryUtils daletVersionDirectoryUtils = ((DaletInstallerService) daletInstallerService).getVersionDirUtils();
        DaletInstallationDescriptor installationDescriptor;
		try {
			installationDescriptor = daletVersionDirectoryUtils.fileInfoToVersionDescriptorFunction
					.transform(daletVersionDirectoryUtils.getVersionFileInfo(revisionId));
		} catch (FileNotFoundException | BadDaletInstallationInfoFileException e) {
			logger.error(e.getMessage(), e);
			throw new IOException(e.getMessage(), e);
		}
		DaletAppsLicensingUtil appsUtil = new DaletAppsLicensingUtil(installationDescriptor);
        String versionDataPath = getRevisionDataDir(revisionId);
        // Reads the initial plugin deployment from the version's data path rather than from the
        // registry.
        return appsUtil.readInitialDPClientPluginsDeployment(versionDataPath);
	}
	    
	private Map<String, Integer> getDPClientPluginsDeployment(long revisionId, DaletAppsLicensingUtil appsUtil,
			String dataDir) throws CouldNotGetClientPluginsFromRegistryException{
		// Key choice, for example with revision 42 on a 64-bit version: the key
		// "HKEY_LOCAL_MACHINE\SOFTWARE\Dalet.42" is used if it exists. Otherwise the plain base
		// key is used if it exists, and an exception is thrown if neither does.
		String registryKey = DaletInstallationPathProvider.getBaseDaletRegistryKeyByOS();
		DaletVersionDirectoryUtils daletVersionDirectoryUtils = ((DaletInstallerService) daletInstallerService).getVersionDirUtils();
		if (daletVersionDirectoryUtils.is64(revisionId)) {
			registryKey = X64_REG_PATH;
		}
		// Try-with-resources closes the registry wrapper on every path, including the failures
		// below.
		try (KeyRegistryWrapper keyRegistry = new KeyRegistryWrapper(daletVersionDirectoryUtils.fileInfoToVersionDescriptorFunction
				.transform(daletVersionDirectoryUtils.getVersionFileInfo(revisionId)))) {
			if (keyRegistry.keyExists(registryKey + "." + revisionId)) {
				registryKey = registryKey + "." + revisionId;
			} else if (!keyRegistry.keyExists(registryKey)) {
				logger.warn("There is no registry key found for version: {}", revisionId);
				// This RuntimeException is caught by the catch below and rethrown as
				// CouldNotGetClientPluginsFromRegistryException, like every other failure in this
				// block.
				throw new RuntimeException("There is no registry key found for version: " + revisionId);
			}
			logger.debug("Collecting client plugins deployment from registry: {}", registryKey);
			// Deployment is read from the chosen registry key together with the client plugins INI
			// file in the data directory.
			return appsUtil.getDPClientPluginsDeployment(registryKey, new File(dataDir, CLIENT_APPS_INI));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// The new exception carries a fixed message and no cause, so the details exist only in
			// the log line above.
			throw new CouldNotGetClientPluginsFromRegistryException("Problem reading registries at \"ApplicationsInstalled\" "
					+ "or reading from \"" + CLIENT_APPS_INI + "\" file.");
		}
	}


	private Map<String, Integer> getApplicationServersDeployment(long revisionId, DaletAppsLicensingUtil appsUtil,
			String dataDir) throws CouldNotParseDaletSoftwareXmlException{
            try {
                File daletSoftwareXmlFile = new File(dataDir, DALET_SOFTWARE_XML);
                // A missing file returns null instead of throwing, so getModulesDeployment still
                // completes with client plugins only.
                if (!daletSoftwareXmlFile.exists()) {
                    logger.error("{} doesn't exist in directory: {}", DALET_SOFTWARE_XML, dataDir);
                    return null;
                }
                // Parse and read failures are both turned into
                // CouldNotParseDaletSoftwareXmlException, keeping only the message.
                return appsUtil.getApplicationServersDeployment(daletSoftwareXmlFile);
            } catch (JDOMException | IOException e) {
                logger.error("Couldn't retrieve application servers from " + DALET_SOFTWARE_XML + " for version: " + revisionId, e);
                throw new CouldNotParseDaletSoftwareXmlException(e.getMessage());
            }
	}


	private void setDPClientPlugins(long revisionId, ModulesDeployment modulesDeployment,
			DaletAppsLicensingUtil appsUtil) throws CouldNotModifytClientPluginsInRegistryException {
		// Uses the same key resolution as getDPClientPluginsDeployment: a 64-bit override first,
		// then a version-suffixed key if present, then the base key.
		String registryKey = DaletInstallationPathProvider.getBaseDaletRegistryKeyByOS();
		DaletVersionDirectoryUtils daletVersionDirectoryUtils = ((DaletInstallerService) daletInstallerService).getVersionDirUtils();
		if (daletVersionDirectoryUtils.is64(revisionId)) {
			registryKey = X64_REG_PATH;
		}
		try (KeyRegistryWrapper keyRegistry = new KeyRegistryWrapper(daletVersionDirectoryUtils.fileInfoToVersionDescriptorFunction
				.transform(daletVersionDirectoryUtils.getVersionFileInfo(revisionId)))) {
			if (keyRegistry.keyExists(registryKey + "." + revisionId)) {
				registryKey = registryKey + "." + revisionId;
			} else if (!keyRegistry.keyExists(registryKey)) {
				logger.warn("There is no registry key found for version: {}", revisionId);
				// Thrown inside the try, so the generic catch below rethrows it as a new exception
				// that keeps only its message.
				throw new CouldNotModifytClientPluginsInRegistryException(
						"There is no registry key found for version: " + revisionId);
			} else {
				logger.debug("Setting client plugins deployment in registry: {}", registryKey);
			}
			// Only the client plugins map of the deployment is written here.
			appsUtil.setDPClientPluginsDeployment(modulesDeployment.getClientPlugins(), registryKey);
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
			// The interrupt flag is restored before the failure is wrapped, so callers can still
			// see the interruption.
			Thread.currentThread().interrupt();
			throw new CouldNotModifytClientPluginsInRegistryException(e.getMessage());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CouldNotModifytClientPluginsInRegistryException(e.getMessage());
		}
	}


	private void setApplicationServers(ModulesDeployment modulesDeployment, String dataDir,
			DaletAppsLicensingUtil appsUtil) throws CouldNotModifyDaletSoftwareXmlException {
		File daletSoftwareXmlFile = new File(dataDir, DALET_SOFTWARE_XML);
		// A missing file is logged but not thrown, so the deployment change is silently skipped
		// for application servers.
		if (!daletSoftwareXmlFile.exists()) {
			logger.error("{} doesn't exist in directory: {}", DALET_SOFTWARE_XML, dataDir);
		} else {
			try {
				appsUtil.setApplicationServersDeployment(daletSoftwareXmlFile, modulesDeployment.getApplicationServers());
			} catch (JDOMException e) {
				logger.error("Couldn't parse " + DALET_SOFTWARE_XML + " properly.", e);
				throw new CouldNotModifyDaletSoftwareXmlException(
						"Couldn't parse " + DALET_SOFTWARE_XML + " properly. \n" + e.getMessage(), e);
			} catch (IOException e) {
				logger.error("Couldn't write into " + DALET_SOFTWARE_XML + " properly.", e);
				throw new CouldNotModifyDaletSoftwareXmlException(
						"Couldn't write into " + DALET_SOFTWARE_XML + " properly. \n" + e.getMessage(), e);
			}
		}
	}


	private String getRevisionDataDir(long revisionId) {
		String dataDir = null;
		try {
			 // An IllegalInstallationStateException is logged and turned into null, so callers
			 // must cope with a null directory.
			 dataDir = ((DaletInstallerService) daletInstallerService).getVersionDirUtils()
	                    .getVersionDataPath(revisionId);
		} catch (IllegalInstallationStateException e1) {
			logger.error(e1.getMessage(), e1);
			return null;
		}
		return dataDir;
	}


	private static String getProgramFilesDirOnLocalHost() {
		// The 32-bit Program Files location is preferred. The plain location is the fallback, and
		// the result is null if neither variable is set.
		String result = System.getenv("ProgramFiles(x86)");
		if (result != null)
			return result;
		result = System.getenv("ProgramFiles");
		return result;
	}
	
	 /*TEST ONLY */
	public static void main(String[] args) {
		// Uses the private constructor, so only the dashboard path, which needs no injected
		// services, can run from here.
		DaletInstallationConfigurationService test = new DaletInstallationConfigurationService();
		// Starts the service path, which runs the batch only if it exists under the local Program
		// Files directory.
		test.setDashboard(206266l, true, "svc@corp.example", "<password>");
	}

	
}
