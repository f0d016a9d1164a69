/*
 * Tests the .ini merge done by ConfiguratorBase.copy, using an anonymous subclass whose overrides
 * return fixed values, so that only the inherited copy logic runs.
 */
package serviceimpl.tools.versionconfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import service.serviceapi.InstallationConfigurationState;

import serviceimpl.tools.report.ActionReport;

/** Job 14's .ini merge: the target file takes the source's sections and keeps what only it has. */
class ConfiguratorBaseTest {

	@TempDir
	Path dir;

	@Test
	void mergeKeepsTheTargetsLeadingLinesAndItsOwnKeys() throws Exception {
		// Both folders hold a file named a.ini, so the target already exists with content of its
		// own when copy runs.
		Path from = Files.createDirectories(dir.resolve("from"));
		Path to = Files.createDirectories(dir.resolve("to"));
		Files.writeString(from.resolve("a.ini"), "[S]\nPortRange=1-2\n");
		Files.writeString(to.resolve("a.ini"), "; target header\n[S]\nPort=80\n");

		configurator().copy(to.toString(), from.resolve("a.ini").toFile(), false);

		// The target's comment line stays first, section [S] gains the source's PortRange, and the
		// target-only key Port survives after it.
		assertEquals(List.of("; target header", "[S]", "PortRange=1-2", "Port=80"), Files.readAllLines(to.resolve("a.ini")));
	}

	private static ConfiguratorBase configurator() {
		// These overrides report configured and not mandatory and have no effects, so nothing but
		// copy touches the files.
		return new ConfiguratorBase() {
			public ActionReport configureVersion(long id, long fromVersion, boolean force) { return null; }
			public boolean isVersionConfigured(long id) { return true; }
			public boolean isMandatory() { return false; }
			public void fillVersionConfigurationState(InstallationConfigurationState state, long id, String version) { }
		};
	}
}
