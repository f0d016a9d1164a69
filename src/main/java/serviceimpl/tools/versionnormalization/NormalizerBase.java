/*
 * Shared base for normalizers. It provides normalizeAllVersions by running the subclass's
 * normalizeVersion for every installed version. It also offers file helpers that copy into a
 * directory, prefer the active version's copy of a file, and stop work when the thread is
 * interrupted. The injected directory helper must be set before any method that uses it runs.
 */
package serviceimpl.tools.versionnormalization;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;

import serviceimpl.tools.report.ActionReport;
import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;

public abstract class NormalizerBase implements NormalizerIfc{

	private Logger logger = LoggerFactory.getLogger(NormalizerBase.class);

	@Inject
	protected DaletVersionDirectoryUtils versionDirUtils;
	/**
	 * The leading backslash lets it be appended directly to a directory path.
	 */
	protected static final String BIN_DIR = "\\bin";


	@Override
	public ActionReport normalizeAllVersions() throws InterruptedException {
		List<DaletInstallationDescriptor> installedVersions=versionDirUtils.getInstalledVersionsFilesInfo();
		ActionReport res=new ActionReport();
		// Reports are merged in installation-list order. An InterruptedException ends the loop,
		// and the merged report is lost.
		for(DaletInstallationDescriptor version : installedVersions) {
			ActionReport currentReport=normalizeVersion(version.getSelf());
			res.addReport(currentReport);
		}
		return res;
	}

	protected boolean copy(String directory, File file, boolean force) throws IOException {
		File targetFile = new File(directory, file.getName());
		
		// Without force, an existing target is kept and false is returned; with force it is
		// overwritten. shouldCopy applies the same rule without copying.
		if (!force && targetFile.exists()) {
			return false;
		}

		FileUtils.copyFile(file, targetFile);
		logger.debug("Normalizer: File " + file + " copied to " + targetFile);
		return true;
	}

	protected File getBestFile(File defaultFile) {
		// Looks for a same-named file in the active version's directory and falls back to the
		// given file when there is none.
		File fileFromActiveVersion = new File(versionDirUtils.constructActiveVersionDirPath(), defaultFile.getName());
		if (fileFromActiveVersion.exists()) {
			return fileFromActiveVersion;
		}
		
		return defaultFile;
	}

	protected boolean shouldCopy(boolean force, String targetDir, File file) {
		File targetFile = new File(targetDir, file.getName());
		
		return force || !targetFile.exists();
	}

	protected String generateCompatibilityMsg(String path, File file) {
		return "Missing file '" + file.getName() + "' was added to '" + path + "'. Please notice that the current file does not match the exact version.";
	}
	
	protected void checkIfInterrupted() throws InterruptedException {
		// isInterrupted leaves the flag set, so repeated checks keep throwing until the flag is
		// cleared.
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}
	}
}
