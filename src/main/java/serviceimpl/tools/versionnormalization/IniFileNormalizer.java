/*
 * Makes sure each version's data directory holds a config.ini. normalizeVersion resolves the
 * directory from the version id and, if the file is absent, writes a fixed name-service and
 * process-dump template, recording the outcome in an ActionReport. isVersionNormalized only checks
 * that the file exists. Both build the path through getConfigIniFile, so the check and the write
 * look at the same location.
 */
package serviceimpl.tools.versionnormalization;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.IllegalInstallationStateException;

import serviceimpl.tools.report.ActionReport;

public class IniFileNormalizer extends NormalizerBase {

	private static final String CONFIG_INI = "config.ini";
	private static final Logger logger = LoggerFactory.getLogger(IniFileNormalizer.class);

	@Override
	public ActionReport normalizeVersion(long id) throws InterruptedException {
		ActionReport res = new ActionReport();
		try {
			String dataPath = versionDirUtils.getVersionDataPath(id);
			File daletPlusData = new File(dataPath);
			File cfg = getConfigIniFile(daletPlusData);
			// An existing file is left as it is, whatever it contains, so running this again
			// changes nothing.
			if (cfg.exists()) {
				res.addInfoItem("config.ini file exist. No need normalize.");
			} else {
				logger.info("IniFileNormalizer->creating config.ini");
				// The host argument is written verbatim as the USE_SERVERS value.
				createConfigIniFile(daletPlusData, "%NAME SERVER ADDRESS%");
			}
		} catch (IllegalInstallationStateException e) {
			res.addErrorItem("IniFileNormalizer->cannot get version data path", e);
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			res.addErrorItem("IniFileNormalizer->cannot create config.ini file", e);
			logger.error(e.getMessage(), e);
		}
		return res;
	}

	@Override
	public boolean isVersionNormalized(long id) throws InterruptedException {
		boolean ans;
		try {
			ans = getConfigIniFile(new File(versionDirUtils.getVersionDataPath(id))).exists();
		} catch (IllegalInstallationStateException e) {
			// A data path that cannot be resolved counts as not normalized.
			ans = false;
			e.printStackTrace();
		}
		return ans;
	}

	private void createConfigIniFile(File daletDataPath, String nameServerHost) throws IOException {
		if (daletDataPath.getAbsolutePath().contains("-1")) {
			// paths containing "-1" get no config.ini
			return;
		}

		// The template is an ordered list of lines. FileUtils.writeLines ends each line with the
		// platform line separator, and the last section header gets no entries.
		File configIniFile = getConfigIniFile(daletDataPath);
		LinkedList<String> lines = new LinkedList<String>();
		lines.add("[NAME_SERVICE]");
		lines.add("USE_SERVERS=" + nameServerHost);
		lines.add("[AvoidProcessDump]");
		lines.add("DTK_MODULES_EXCEPTIONS=spacedeskHookUmode.dll wmvcore.dll msvbvm60.dll flash9.ocx flash9f.ocx flash10a.ocx flash10b.ocx Flash10c.ocx ross-dalet.ocx nitfritzau.dll mshtml.dll wmp.dll AutoCGPublish.dll DekoMosBaseBrowser.ocx libcef.dll spacedeskHookUmode.dll");
		lines.add("[DtkFlags]");
		logger.debug("Creating " + configIniFile.getAbsolutePath() + ", with nameservice " + nameServerHost);
		FileUtils.writeLines(configIniFile, lines);
	}

	private File getConfigIniFile(File daletDataPath) {
		// The name is joined with a backslash, so the path is Windows-style. The existence check
		// in the log message costs a file-system call on every lookup.
		File file = new File(daletDataPath.getAbsolutePath() + "\\" + CONFIG_INI);
		logger.debug(getClass().getName() + "->getConfFile: " + file.getAbsolutePath() + " file exists " + file.exists());
		return file;
	}
}
