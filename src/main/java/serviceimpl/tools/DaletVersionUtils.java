/*
 * Reports the installed versions and the active installation, each enriched with its configuration
 * state. DaletVersionDirectoryUtils supplies descriptors found on disk, and MainConfiguratorIfc
 * fills each descriptor's configuration state in place. The two methods differ in how they treat a
 * failed fill.
 */
package serviceimpl.tools;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.InstallationConfigurationState;

import serviceimpl.tools.versionconfiguration.MainConfiguratorIfc;
import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;

public class DaletVersionUtils {

	public static final Logger logger = LoggerFactory.getLogger(DaletVersionUtils.class);
	private DaletVersionDirectoryUtils versionDirectoryUtils;
	private MainConfiguratorIfc mainConfigurator;

	@Inject
	public DaletVersionUtils(DaletVersionDirectoryUtils versionDirectoryUtils, MainConfiguratorIfc mainConfigurator) {

		this.versionDirectoryUtils = versionDirectoryUtils;
		this.mainConfigurator = mainConfigurator;
	}



	/**
	 * Returns the installed versions whose configuration state could be filled
	 */
	public List<DaletInstallationDescriptor> getInstalledVersions() {

		List<DaletInstallationDescriptor> versionsInfo = versionDirectoryUtils.getInstalledVersionsFilesInfo();
		List<DaletInstallationDescriptor> res = new ArrayList<DaletInstallationDescriptor>();

		for (DaletInstallationDescriptor versionInfo : versionsInfo) {

			// getting extra info per version
			try {

				// Fills the descriptor's own state object; a version whose fill throws is logged
				// and left out, so the result can be shorter than the list found on disk.
				mainConfigurator.fillVersionConfigurationState(versionInfo.getConfigurationState(), versionInfo.getSelf(),
						versionInfo.getDaletVersion());
				res.add(versionInfo);
			} catch (OperationFailedException e) {
				logger.error(e.getMessage(), e);
			}

		}

		return res;

	}

	/**
	 * Returns the active installation or null if it doesn't exist
	 */
	public DaletInstallationDescriptor getActiveDaletInstallation() throws IllegalInstallationStateException {

		DaletInstallationDescriptor activeInstallation = versionDirectoryUtils.getActiveDaletInstallationFileInfo();
		if (activeInstallation != null) {
			// The installation is marked ACTIVE before the fill, so that state stays set even if
			// the fill fails.
			activeInstallation.setState(DaletInstallationState.ACTIVE);
			try {
				mainConfigurator.fillVersionConfigurationState(activeInstallation.getConfigurationState(), activeInstallation.getSelf(),
						activeInstallation.getDaletVersion());
			} catch (OperationFailedException e) {
				logger.error(e.getMessage(), e);
				// On failure the partly filled state is replaced by an empty one, and the
				// installation is still returned.
				activeInstallation.setConfigurationState(new InstallationConfigurationState());
			}
		}
		
		
		// null when no active installation was found.
		return activeInstallation;
	}




}
