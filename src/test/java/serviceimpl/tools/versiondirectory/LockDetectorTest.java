package serviceimpl.tools.versiondirectory;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A handle scan that cannot run (handle.exe is missing here) leaves the lockers unknown. */
class LockDetectorTest {

	@TempDir
	Path dir;

	@Test
	void failedScanDoesNotReportTheFolderUnlocked() {
		assertFalse(LockDetector.unlockDirectory(dir.toFile()));
	}
}
