package serviceimpl.tools;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5's mistake: a .chk file without a revision is refused, which the service answers as "Unrecognized version". */
class ChkFileUtilTest {

	@TempDir
	Path dir;

	@Test
	void fileWithoutRevisionIsRejected() throws Exception {
		File chk = Files.writeString(dir.resolve("b.chk"), "Name: x\n").toFile();
		assertThrows(BadFileFormatException.class, () -> new ChkFileUtil(chk).getRevisionFromFile());
	}
}
