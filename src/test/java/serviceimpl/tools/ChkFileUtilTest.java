package serviceimpl.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChkFileUtilTest {

	@TempDir
	Path dir;

	@Test
	void revisionIsTheTextBetweenHeaderAndComma() throws Exception {
		File chk = Files.writeString(dir.resolve("a.chk"), "Name: x\nRevision: 4711, Date: today\n").toFile();
		assertEquals("4711", new ChkFileUtil(chk).getRevisionFromFile());
	}

	@Test
	void fileWithoutRevisionIsRejected() throws Exception {
		File chk = Files.writeString(dir.resolve("b.chk"), "Name: x\n").toFile();
		assertThrows(BadFileFormatException.class, () -> new ChkFileUtil(chk).getRevisionFromFile());
	}
}
