/*
 * Wires a working InstallationInfoFileUtils over one temporary folder, which serves as both
 * directories of DaletVersionDirectoryUtils, with an XStream DOM reader and writer. The first test
 * writes text as Dtk108.dll into a version's bin folder and reads back the 64-bit flag. The second
 * plants a malformed info file and expects writeDescriptionToFile to fail with IOException.
 */
package serviceimpl.tools.versiondirectory;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.InstallationConfigurationState;
import tools.dalletinstallationinfofileutils.versioninfo.XstreamInstallationFileInfoReader;
import tools.dalletinstallationinfofileutils.versioninfo.XstreamInstallationFileInfoWriter;

/** Info files rebuilt from a version's bin folder, with the stand-in ResHacker reading Dtk108.dll. */
class InstallationInfoFileUtilsTest {

	@TempDir
	Path dir;
	InstallationInfoFileUtils utils;

	@BeforeEach
	void create() throws Exception {
		// One lock instance goes to both the reader function and the utils, so they coordinate on
		// the same lock.
		ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		FileInfoToVersionDescriptorTransformerFunction reader = new FileInfoToVersionDescriptorTransformerFunction(
				new XstreamInstallationFileInfoReader(new XStream(new DomDriver())), null, lock);
		// The temp folder is passed as both of the first two paths, and the four null arguments
		// leave those collaborators unset.
		DaletVersionDirectoryUtils versionDirUtils = new DaletVersionDirectoryUtils(dir.toString(), dir.toString(), null, null, null, null, reader);
		utils = new InstallationInfoFileUtils(versionDirUtils, new XstreamInstallationFileInfoWriter(new XStream(new DomDriver())), reader, lock);
		// getAbsolutePath resolves this against the working directory, so the tests expect to run
		// from the project root.
		utils.setResHackerDir(new File("stubs/windows/batches").getAbsolutePath());
	}

	@Test
	void a64BitVersionWith86InItsNumberStays64Bit() throws Exception {
		Path bin = Files.createDirectories(dir.resolve("DaletPlus.276886/bin"));
		// Revision 276886 contains the digits 86 while Platform says x64, and the assertion
		// expects the platform line, not the number, to decide the flag.
		Files.writeString(bin.resolve("Dtk108.dll"), "FileVersion: 4.0.276886\nFileRevision: 276886\nBuildFrom: 4.0.276886/src\nPlatform: x64\n");
		assertTrue(utils.createDaletInstallationInfo(bin.toFile()).getIs64());
	}

	@Test
	void anUnreadableInfoFileThatCannotBeRebuiltFailsTheWrite() throws Exception {
		// The folder name carries revision 276800, the same as the descriptor's id and version,
		// and "not xml" cannot be parsed as an info file.
		Path info = Files.writeString(Files.createDirectories(dir.resolve("DaletPlus.276800")).resolve("daletInstallation.info"), "not xml");
		DaletInstallationDescriptor descriptor = new DaletInstallationDescriptor(276800, "4.0.276800", DaletInstallationState.INSTALLED,
				new InstallationConfigurationState(), "English", true);
		assertThrows(IOException.class, () -> utils.writeDescriptionToFile(descriptor, info.toFile()));
	}
}
