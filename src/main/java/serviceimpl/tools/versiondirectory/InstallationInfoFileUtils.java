/*
 * Builds a DaletInstallationInfo for an installation and writes it to that installation's info
 * file. The revision and version come from resource data that ResHacker extracts from a DLL in the
 * installation's bin directory. The bin directory is always the "bin" folder beside the info file.
 * rewriteVersionInfo rebuilds the info from scratch. writeDescriptionToFile keeps the existing
 * info and only swaps in the descriptor's files revisions report, rebuilding only when the old
 * file can't be read. Each write runs under the injected lock's write lock, inside the instance
 * monitor held by the synchronized public methods.
 */
package serviceimpl.tools.versiondirectory;

import com.dalet.util.ResourceExtractor;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;

import serviceimpl.guicemodule.annotations.InfoFilesReadWriteLock;

import tools.dalletinstallationinfofileutils.versioninfo.DaletInstallationInfo;
import tools.dalletinstallationinfofileutils.versioninfo.InstallationFileInfoWriterIfc;

public class InstallationInfoFileUtils {

	private static final Logger logger = LoggerFactory.getLogger(InstallationInfoFileUtils.class);
	private ReadWriteLock infoFilesLock = new ReentrantReadWriteLock();
	private DaletVersionDirectoryUtils versionDirUtils;
	private InstallationFileInfoWriterIfc installationFileInfoWriter;
	private FileInfoToVersionDescriptorTransformerFunction fileInfoToVersionDescriptorTransformerFunction;
	/**
	 * Only its write lock is used, around every call to the file writer.
	 */
	private ReentrantReadWriteLock infoFilesReadWriteLock;//TODO - Verify it is needed
	public  final static String DEFAULT_FILE_FOR_RESOURCE_EXTRACTION = "Dtk108.dll";  //If it won't exist, the info file creation fails

	@Inject
	public InstallationInfoFileUtils(DaletVersionDirectoryUtils versionDirUtils,
									 InstallationFileInfoWriterIfc installationFileInfoWriter,
									 FileInfoToVersionDescriptorTransformerFunction fileInfoToVersionDescriptorTransformerFunction,
									 @InfoFilesReadWriteLock ReentrantReadWriteLock infoFilesReadWriteLock) {
		this.versionDirUtils = versionDirUtils;
		this.installationFileInfoWriter = installationFileInfoWriter;
		this.fileInfoToVersionDescriptorTransformerFunction = fileInfoToVersionDescriptorTransformerFunction;
		this.infoFilesReadWriteLock = infoFilesReadWriteLock;
	}



	/**
	 * ResHacker.exe is looked up here; the relative default resolves against the process working
	 * directory until setResHackerDir replaces it.
	 */
	private String resHackerDir="batches";

	/**
	 * Returns null when extraction fails for any reason, so callers must check before writing; the
	 * language is always "English" and the extra string array is always empty.
	 */
	public synchronized DaletInstallationInfo createDaletInstallationInfo(File binDirectory) {
		logger.error("DaletInstallationInfo file not exist, creating");

		String svnUrl = "";
		File resHacker = new File(resHackerDir, "ResHacker.exe");
		File daletFile = new File(binDirectory, DEFAULT_FILE_FOR_RESOURCE_EXTRACTION);
		// Probes existing installations first; a successful extraction then replaces this value
		// with the resource's revision.
		long svnRevision = generateSvnRevision();
		String daletVersion = "UnReconized";

		try{
			logger.debug("DaletInstallationInfoFileNormalizer.createDaletInstallationInfo-> use ResHacker at "+resHacker.getAbsolutePath());
			logger.debug("DaletInstallationInfoFileNormalizer.createDaletInstallationInfo-> use dalet file at "+daletFile.getAbsolutePath());
			ResourceExtractor.ResourceInfo resourceInfo =	ResourceExtractor.extract(resHacker, daletFile);
			logger.debug("DaletInstallationInfoFileNormalizer.createDaletInstallationInfo-> got as a result "+resourceInfo);
			svnRevision =resourceInfo.getRevision();
			// Keeps the text before the first slash, e.g. "7.1/trunk" gives "7.1", and a value
			// without a slash is kept whole; a null buildFrom or one made only of slashes throws
			// here and ends in the null return below.
			daletVersion = resourceInfo.getBuildFrom().split("/")[0];
		} catch (Exception e) {
			logger.error("Exception occurred while building dalet installation info file from directory " + binDirectory + ", exception is " + e, e);
			logger.error("CreateDaletInstallationInfo -> try again with 64 bit res hacker", e);
			return null;
		}

		// The change date is the moment of creation, not a time read from the files.
		Date lastChangeDate = new Date();
		// "(x86)" in the absolute path marks 32-bit, e.g. "C:\Program Files (x86)\..." gives
		// false.
		boolean is64 = !binDirectory.getAbsolutePath().contains("(x86)");
		//TODO - Fix the language
		return new DaletInstallationInfo(svnUrl, svnRevision, lastChangeDate, daletVersion, "English", new String[0], is64);
	}



	public synchronized void rewriteVersionInfo(File versionInfoFile) throws IOException {
		logger.debug("InstallationInfoFileUtils->rewriteVersionInfo");
		// The info file must have a parent directory, e.g. "C:\V1\info" gives bin directory
		// "C:\V1\bin".
		File binDirectory = new File(versionInfoFile.getParentFile().getAbsolutePath(), "bin");
		DaletInstallationInfo daletInstallationInfo = createDaletInstallationInfo(binDirectory);
		// On a failed rebuild nothing is written, so the old file on disk stays as it was.
		if (daletInstallationInfo!=null)
			writeInfoToFile(versionInfoFile, daletInstallationInfo);
		else
			logger.error("Dalet Installation info descriptor is null and will not written to disk");
	}

	/**
	 * Linear probe for the first free id starting at 1, e.g. when installations 1 and 2 exist the
	 * result is 3.
	 */
	private long generateSvnRevision() {
		long revisionId = 1;
		while (versionDirUtils.existsInstallation(revisionId)) {
			revisionId++;
		}
		return revisionId;
	}

	public void setResHackerDir(String absolutePath) {
		// Not synchronized; the new directory is used by the next createDaletInstallationInfo
		// call.
		this.resHackerDir=absolutePath;
	}

	public synchronized void writeDescriptionToFile(DaletInstallationDescriptor updatedDescriptor, File infoFile) throws IOException {

		logger.debug("InstallationInfoFileUtils->writeDescriptionToFile");
		File binDirectory = new File(infoFile.getParentFile().getAbsolutePath(), "bin");
		// getSelf supplies the revision stamped on the info only when it has to be rebuilt.
		DaletInstallationInfo info = getOrCreateInstallationInfo(infoFile, binDirectory, updatedDescriptor.getSelf());
		fillUpdatedInfoFromDescriptor(info,updatedDescriptor );
		writeInfoToFile(infoFile, info);
	}

	/**
	 * Rebuilds from the bin directory when the file can't be read, then stamps the rebuilt info
	 * with the caller's version id. Throws when it can't be rebuilt either.
	 */
	private DaletInstallationInfo getOrCreateInstallationInfo(File infoFile, File binDirectory, long versionID) throws IOException {
		DaletInstallationInfo info;
		try {
			info = fileInfoToVersionDescriptorTransformerFunction.getVersionInfoFromFile(infoFile);
		} catch (Exception e) {				//TODO - This chould be a dangarous pace to be.
			logger.error("Could not read old info file: " + infoFile, e);
			info = createDaletInstallationInfo(binDirectory);
			if (info == null)
				throw new IOException("Could not read old info file " + infoFile + " nor rebuild it from " + binDirectory, e);
			info.setSvnRevision(versionID);			//TODO - This is very dangerous. It means that the info file was currupted or an exception occured. Need more data!
		}
		return info;

	}

	private void fillUpdatedInfoFromDescriptor(DaletInstallationInfo info, DaletInstallationDescriptor updatedDescriptor) {
		// The files revisions report is the only field taken from the descriptor; all other fields
		// keep their read or rebuilt values.
		info.setFilesRevisionsReport(updatedDescriptor.getFilesRevisionsReport());
	}

	private void writeInfoToFile(File versionInfoFile, DaletInstallationInfo daletInstallationInfo) throws IOException {

		// Locked before the try so that finally only unlocks a lock this thread holds, and a
		// throwing writer never leaves it held.
		infoFilesReadWriteLock.writeLock().lock();
		logger.debug("[InstallationInfoFileUtils] file="+versionInfoFile+", desc="+daletInstallationInfo.toStringF());
		try {
			installationFileInfoWriter.writeFile(versionInfoFile, daletInstallationInfo);	//TODO - Verify this shit
		} finally {
			infoFilesReadWriteLock.writeLock().unlock();
		}
	}


}
