/*
 * Turns an installation info file into an installation descriptor and sets its state from the name
 * of the folder holding the file. transform reads the file under the injected read lock. It builds
 * a descriptor marked UNRECOGNIZED with an empty configuration state, then reclassifies it: the
 * plain active folder names become RUNNING or ACTIVE based on a Windows service status, and any
 * other non-empty folder name becomes INSTALLED. A failed read of the installation report file is
 * tolerated and yields a default info object.
 */
package serviceimpl.tools.versiondirectory;

import com.google.common.base.Function;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.FilenameUtils;
import org.hyperic.sigar.win32.Win32Exception;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.InstallationConfigurationState;

import serviceimpl.guicemodule.annotations.InfoFilesReadWriteLock;
import serviceimpl.tools.DaletProgramUtilsIfc;

import tools.dalletinstallationinfofileutils.versioninfo.BadDaletInstallationInfoFileException;
import tools.dalletinstallationinfofileutils.versioninfo.DaletInstallationInfo;
import tools.dalletinstallationinfofileutils.versioninfo.InstallationFileInfoReaderIfc;

public class FileInfoToVersionDescriptorTransformerFunction implements Function<File, DaletInstallationDescriptor> {

	private static final Logger logger = LoggerFactory.getLogger(FileInfoToVersionDescriptorTransformerFunction.class);

	private InstallationFileInfoReaderIfc infoFileReader;
	private DaletProgramUtilsIfc daletProgramUtils;

	/**
	 * Only its read lock is taken here, so concurrent reads don't block each other but wait while
	 * any thread holds the write lock.
	 */
	private ReentrantReadWriteLock infoFilesReadWriteLock;
	/**
	 * Compared with the uppercased absolute path, so the match ignores case and can hit anywhere
	 * in the path.
	 */
	private static final String DALET_INSTALLATION_REPORT = "DALETINSTALLATIONREPORT.INFO";

	@Inject
	public FileInfoToVersionDescriptorTransformerFunction(InstallationFileInfoReaderIfc infoFileReader, DaletProgramUtilsIfc daletProgramUtils,
			@InfoFilesReadWriteLock ReentrantReadWriteLock infoFilesReadWriteLock) {
		this.infoFileReader = infoFileReader;
		this.daletProgramUtils = daletProgramUtils;
		this.infoFilesReadWriteLock = infoFilesReadWriteLock;
	}

	@Override
	public DaletInstallationDescriptor apply(File versionInfoFile) {
		return null;
	}

	/**
	 * Read errors propagate unless the path contains the report file name; see
	 * getVersionInfoFromFile.
	 */
	public DaletInstallationDescriptor transform(File versionInfoFile) throws FileNotFoundException, BadDaletInstallationInfoFileException {
		DaletInstallationInfo installationInfo = getVersionInfoFromFile(versionInfoFile);
		DaletInstallationDescriptor daletVersionDescriptor = getDaletVersionDescriptor(installationInfo);
		// The parent folder's name, with `\` taken as a separator too (paths are joined with it).
		String dirVersionName = FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(versionInfoFile.getPath()));
		setVersionDescription(daletVersionDescriptor, dirVersionName);
		return daletVersionDescriptor;
	}

	private void setVersionDescription(DaletInstallationDescriptor daletVersionDescriptor, String dirVersionName) {
		// An empty name comes from a path with no parent folder, such as a bare file name, and the
		// state stays UNRECOGNIZED.
		if (dirVersionName.isEmpty()) {
			daletVersionDescriptor.setState(DaletInstallationState.UNRECOGNIZED);
			logger.error("Can not find Version Directory name after installation!");
		}
		else if (dirVersionName.equalsIgnoreCase("DaletPlusData") || dirVersionName.equalsIgnoreCase("Data") || dirVersionName.equalsIgnoreCase("DaletPlus")) {
			// Any status other than 4 counts as ACTIVE, and if the status query throws
			// Win32Exception the state also falls back to ACTIVE while the error is logged.
			try {
				// 4 = service running
				if (4 == daletProgramUtils.getWindowsServiceStatus("DaletService")) {
					daletVersionDescriptor.setState(DaletInstallationState.RUNNING);
				}
				else {
					daletVersionDescriptor.setState(DaletInstallationState.ACTIVE);
				}
			}
			catch (Win32Exception daletProcessException) {
				daletVersionDescriptor.setState(DaletInstallationState.ACTIVE);
				logger.error(daletProcessException.getMessage());
			}
		}
		else {
			daletVersionDescriptor.setState(DaletInstallationState.INSTALLED);
		}
	}

	/**
	 * The state here is UNRECOGNIZED, and transform replaces it unless the folder name is empty.
	 */
	public DaletInstallationDescriptor getDaletVersionDescriptor(DaletInstallationInfo versionInfo) {
		return new DaletInstallationDescriptor(versionInfo.getSvnRevision(), versionInfo.getDaletVersion(), DaletInstallationState.UNRECOGNIZED,
				new InstallationConfigurationState(),
				versionInfo.getFilesRevisionsReport(),
				versionInfo.getLanguage(), versionInfo.getIs64());
	}

	DaletInstallationInfo getVersionInfoFromFile(File versionInfoFile) throws FileNotFoundException, BadDaletInstallationInfoFileException {
		DaletInstallationInfo installationInfo;
		// The lock is taken before the try and released in finally, so it is freed on every path,
		// including the rethrow.
		infoFilesReadWriteLock.readLock().lock();
		try {
			installationInfo = infoFileReader.readFile(versionInfoFile);
			logger.debug("[FileInfoToVersionDescriptorTransformerFunction] file=" + versionInfoFile + ", info=" + installationInfo.toStringF());
		} catch (Exception ex) {
			// Only failures on a path containing the report name are swallowed and give an empty
			// info object; the same failure on any other file is rethrown. Rethrowing the caught
			// Exception compiles because precise rethrow limits it to the checked exceptions the
			// try block can throw.
			if (versionInfoFile != null && versionInfoFile.getAbsolutePath() != null
					&& !versionInfoFile.getAbsolutePath().toUpperCase().contains(DALET_INSTALLATION_REPORT)) {
				throw ex;
			} else {
				logger.debug("report file is missed, ignoring...");
				installationInfo = new DaletInstallationInfo();
			}
		} finally {
			infoFilesReadWriteLock.readLock().unlock();
		}

		return installationInfo;
	}

}
