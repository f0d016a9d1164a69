package serviceimpl.tools;

import com.dalet.dtk.runtime.parser.StAXBuilder;
import com.dalet.util.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;

import serviceimpl.DaletInstallationPathProvider;

/**
 * 
 * This class Contains helper methods for licensing the Dalet Apps. It purpose is to read and write Applications deployment modes in <br/>
 * the daletSoftware.xml and the DaletPlusClient ApplicationsInstalled registry key.
 * 
 */
public class DaletAppsLicensingUtil {

	private static final Logger logger = LoggerFactory.getLogger(DaletAppsLicensingUtil.class);
	private static final String DEPLOYMENT_MODE = "deployment_mode";
	private static final int DEFAULT_APPS_DEPLOYMENT_MODE = 1;
	private static final int DEFAULT_CLIENT_PLUGINS_DEPLOYMENT_MODE = 1;

	/**
	 * One builder is shared by both the read and the update of daletSoftware.xml.
	 */
	private final StAXBuilder builder = new StAXBuilder();
	private DaletInstallationDescriptor installationDescriptor;

	public DaletAppsLicensingUtil(DaletInstallationDescriptor installationDescriptor) {
		this.installationDescriptor = installationDescriptor;
	}

	/**
	 * This method read daletSoftware.xml file and return map where key is Application Server name and value is its deployment mode.
	 * 
	 * @param daletSoftwareXml
	 * @return Application Server names and their deploymentMode
	 * @throws JDOMException
	 * @throws IOException
	 */
	public Map<String, Integer> getApplicationServersDeployment(File daletSoftwareXml) throws JDOMException,
			IOException {
		Map<String, Integer> appServersDepl = new HashMap<>();
		Document document = builder.build(daletSoftwareXml);
		Element root = document.getRootElement();
		Element listType = root.getChild("listType");
		// Only ProcessType children count, matched case-insensitively; other elements under
		// listType are skipped.
		for (Element processType : (List<Element>) listType.getChildren()) {
			if (!processType.getName().equalsIgnoreCase("ProcessType")) {
				continue;
			}
			// Used when deployment_mode is missing (NullPointerException) or not an integer.
			int deploymentMode = DEFAULT_APPS_DEPLOYMENT_MODE;
			try {
				deploymentMode = Integer.parseInt(processType.getAttribute(DEPLOYMENT_MODE).getValue());
			} catch (NullPointerException | NumberFormatException e) {
				logger.debug("No deployment_mode was found in daletSoftware.xml for "
						+ processType.getAttribute("name").getValue());
			}
			// A repeated name overwrites the earlier entry, so the last ProcessType with that name
			// wins.
			appServersDepl.put(processType.getAttribute("name").getValue(), deploymentMode);
		}
		logger.debug("All avalable application servers are: {}", appServersDepl.toString());
		return appServersDepl;
	}

	/**
	 * This method checks DaletPlusClient\ApplicationsInstalled registry key regarding Client Plugins and
	 * return Map where key is Client Plugins name and value is its deployment mode.
	 * 
	 * @return Client Plugin names and their deployment modes
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws OperationFailedException
	 */
	public Map<String, Integer> getDPClientPluginsDeployment(String registryKey, File clientPluginsIni)
			throws IOException,
			InterruptedException, OperationFailedException {
		// Comes back empty when the registry key or the ini file is missing, or when an error
		// occurs early.
		Map<String, Integer> clientPluginsDepl = new HashMap<>();
		String applicationsInstalledKey = registryKey + "\\DaletPlusClient\\ApplicationsInstalled";
		// Every error in here is logged and swallowed, so the caller gets whatever was collected
		// before it.
		try (KeyRegistryWrapper keyRegistry = new KeyRegistryWrapper(installationDescriptor)) {
			if (!keyRegistry.keyExists(applicationsInstalledKey)) {
				logger.debug("No ApplicationsInstalled registry key inspected; there are no available daletPlusClient applications for this host.");
			} else if (!clientPluginsIni.exists()) {
				logger.debug("No " + clientPluginsIni.getAbsolutePath() + " file was found.");
			} else {
				try (FileInputStream fstream = new FileInputStream(clientPluginsIni);
						DataInputStream in = new DataInputStream(fstream);) {
					// Reads with the platform default charset.
					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					String line;
					while ((line = br.readLine()) != null) {
						fillClientPluginsDeploymentMap(clientPluginsIni, clientPluginsDepl, applicationsInstalledKey,
								line.trim());
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return clientPluginsDepl;
	}

	/**
	 * It iterates over daletPlusClientPlugins.ini and adds every clientPlugin which has valid value in ApplicationsInstalled
	 * 
	 * @param clientPluginsIni daletPlusClientPlugins.ini listing Client Plugins which have to be deployed
	 * @param clientPluginsDepl map reference where to put values
	 * @param applicationsInstalledKey registry key where to look for
	 * @param line daletPlusClientPlugin name
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void fillClientPluginsDeploymentMap(File clientPluginsIni, Map<String, Integer> clientPluginsDepl,
			String applicationsInstalledKey, String line) throws IOException, InterruptedException {
		// Each plugin line opens and closes its own registry wrapper.
		try (KeyRegistryWrapper keyRegistry = new KeyRegistryWrapper(installationDescriptor)) {
			String keyValue = keyRegistry.readRegistry(applicationsInstalledKey, line.trim());
			// if key does not exist then its value is zero
			clientPluginsDepl.put(line, Integer.parseInt(keyValue != null ? keyValue.trim() : "0"));
		} catch (NumberFormatException e) {
			logger.warn("Registry key " + applicationsInstalledKey + " \"" + line
					+ "\" has a non integer value. Will be ignored.");
			// A non-integer value drops the plugin, including an entry put earlier by a repeated
			// line.
			clientPluginsDepl.remove(line);
		} catch (Exception e) {
			// Any other failure leaves the plugin out of the map; only a debug message is written.
			logger.debug("Client Plugin " + line + " does not appear in the registry: " + applicationsInstalledKey
					+ ", though it appears in " + clientPluginsIni.getAbsolutePath());
		}
	}

	/**
	 * This method create Dalet Plus Client Plugins deployment keys in the registry located at DaletPlusClient\ApplicationsInstalled
	 * 
	 * @param clientPlugins Map of plugins from daletPlusClientPlugins.ini
	 * @param registryKey
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws CouldNotCreateRegKeyException
	 */
	@SuppressWarnings("boxing")
	public void setDPClientPluginsDeployment(Map<String, Integer> clientPlugins, String registryKey)
			throws IOException,
			InterruptedException, CouldNotCreateRegKeyException {
		// Null or empty input writes nothing to the registry.
		if (clientPlugins == null || clientPlugins.isEmpty()) {
			logger.debug(getClass().getName()
					+ "->setDPClientPluginsDeployment():The list of client plugins is empty");
		} else {
			String applicationsInstalledKey = registryKey + "\\DaletPlusClient\\ApplicationsInstalled";
			try (KeyRegistryWrapper keyRegistry = new KeyRegistryWrapper(installationDescriptor)) {
				if (!keyRegistry.keyExists(applicationsInstalledKey)) {
					logger.debug("No {} registry key inspected; creating one.", applicationsInstalledKey);
					// The parent key must exist before values can be written under it.
					keyRegistry.createKey(applicationsInstalledKey, null, null);
				}
				for (Map.Entry<String, Integer> plugin : clientPlugins.entrySet()) {
					try {
						// Writes one value per plugin, named after the plugin and holding its mode
						// as text.
						keyRegistry.createKey(applicationsInstalledKey, plugin.getKey(), plugin.getValue().toString());
						logger.debug("Client plugin {} was updated in registry \"{}\" with value: {}", plugin.getKey(),
								applicationsInstalledKey, plugin.getValue());
					} catch (CouldNotCreateRegKeyException e) {
						logger.debug("can't create key: " + applicationsInstalledKey + " " + plugin.getKey() + " "
								+ plugin.getValue().toString());
					}
				}
			} catch (Exception e) {
				// Other failures are logged, not thrown, despite the declared exceptions.
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * 
	 * @param daletSoftwareXmlFile
	 * @param appServersDepl map of Application Servers that needed to have their licenses updated
	 * @throws JDOMException
	 * @throws IOException
	 */
	public void setApplicationServersDeployment(File daletSoftwareXmlFile, Map<String, Integer> appServersDepl)
			throws JDOMException, IOException {

		Document document = builder.build(daletSoftwareXmlFile);
		Element root = document.getRootElement();
		Element listType = root.getChild("listType");

		// Names with no matching element are ignored; the file is rewritten even if nothing
		// changed.
		for (Map.Entry<String, Integer> appServer : appServersDepl.entrySet()) {
			updateDeploymentModeInDaletSoftwareXml(listType, appServer.getKey(), appServer.getValue());
		}

		rewriteDaletSoftwareXml(document, daletSoftwareXmlFile);
	}

	@SuppressWarnings("boxing")
	private void updateDeploymentModeInDaletSoftwareXml(Element listType, String procType, Integer deploymentMode)
			throws JDOMException,
			IOException {
		// Looks at every child of listType, not only ProcessType, and updates every one whose name
		// matches case-insensitively.
		((List<Element>) listType.getChildren())
				.stream()
				.filter(processType -> processType.getAttribute("name").getValue().equalsIgnoreCase(procType))
				.forEach(processType -> {
					processType.setAttribute(DEPLOYMENT_MODE, deploymentMode.toString());
					logger.debug(procType + "'s deployment mode was updated to " + deploymentMode.toString());
				});
	}

	private void rewriteDaletSoftwareXml(Document newXmlContent, File daletSoftwareXmlFile) throws IOException {
		// Raw format keeps whitespace as parsed; the XML declaration is left out.
		Format format = Format.getRawFormat();
		format.setOmitDeclaration(true);
		XMLOutputter out = new XMLOutputter(format);
		// Truncates the file and writes it in the platform default charset.
		FileWriter writer = new FileWriter(daletSoftwareXmlFile);
		out.output(newXmlContent, writer);
		writer.flush();
		writer.close();
	}

	/**
	 * It reads daletPlusClientPlugins.ini from the given folder and returns Map of client plugins from the folder with deployment_mode set to DEFAULT_CLIENT_PLUGINS_DEPLOYMENT_MODE
	 * 
	 * @param activeVersionDataPath reference to application version data path
	 * @return Map<String, Integer> where key is clientPugin name, value is licensing mode
	 * @throws IOException
	 */
	public Map<String, Integer> readInitialDPClientPluginsDeployment(String activeVersionDataPath) throws IOException {
		// Lines are stored untrimmed, unlike getDPClientPluginsDeployment which trims them; every
		// plugin gets mode 1.
		Map<String, Integer> clientPluginsDeployment = new HashMap<>();
		File clientPluginsIni = new File(activeVersionDataPath, "daletPlusClientPlugins.ini");
		// daletPlusClientPlugins.ini may not exist, therefore we have to check the file existence
		if (!clientPluginsIni.exists()) {
			clientPluginsDeployment = new HashMap<>();
		} else {
			try (FileInputStream fstream = new FileInputStream(clientPluginsIni);
					DataInputStream in = new DataInputStream(fstream);
					BufferedReader br = new BufferedReader(new InputStreamReader(in));) {
				String line;
				while ((line = br.readLine()) != null) {
					clientPluginsDeployment.put(line, DEFAULT_CLIENT_PLUGINS_DEPLOYMENT_MODE);
				}
			}
		}
		return clientPluginsDeployment;
	}

	/**
	 * Set the Dalet Plus Client specific registry keys.
	 * 
	 * @param installationDescriptor
	 * @param installDirectory
	 */
	public void createDaletPlusClientRegistry(DaletInstallationDescriptor installationDescriptor,
			String installDirectory) {

		// The key is the base key plus "." and getSelf(); if getSelf() gives 7, the key ends in
		// ".7".
		String daletRegistryKey = DaletInstallationPathProvider.getBaseDaletRegistryKeyByOS();
		daletRegistryKey += "." + installationDescriptor.getSelf();

		try (KeyRegistryWrapper keyRegistry = new KeyRegistryWrapper(installationDescriptor)) {

			// Each key is created before its child keys, since children hang off it.
			keyRegistry.createKey(daletRegistryKey, null, null);

			keyRegistry.createKey(daletRegistryKey, "Install Directory", installDirectory);

			daletRegistryKey += "\\DaletPlusClient";
			keyRegistry.createKey(daletRegistryKey, null, null);

			daletRegistryKey += "\\ApplicationsInstalled";
			keyRegistry.createKey(daletRegistryKey, null, null);

		} catch (Exception e) {
			logger.error("Could not create registry: " + daletRegistryKey + "\\DaletPlusClient\\ApplicationsInstalled");
			logger.error(e.getMessage(), e);
		}

	}
}
