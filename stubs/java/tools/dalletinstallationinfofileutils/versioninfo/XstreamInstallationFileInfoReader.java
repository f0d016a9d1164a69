// Stand-in for the maker's installation-info library (tools.dalletinstallationinfofileutils.versioninfo); written for this build.
package tools.dalletinstallationinfofileutils.versioninfo;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads installation info files written by XstreamInstallationFileInfoWriter. The given XStream
 * gets the file's aliases and is allowed to build the info and report types.
 */
public class XstreamInstallationFileInfoReader implements InstallationFileInfoReaderIfc {

	static final String INFO_ALIAS = "daletInstalletionInfo";

	static final String ARG_ALIAS = "arg";

	private static final String REPORTS_PACKAGE = "tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports";

	private final XStream xStream;

	public XstreamInstallationFileInfoReader(XStream xStream) {
		this.xStream = xStream;
		xStream.alias(INFO_ALIAS, DaletInstallationInfo.class);
		xStream.alias(ARG_ALIAS, String.class);
		xStream.allowTypes(new Class[] {DaletInstallationInfo.class});
		xStream.allowTypesByWildcard(new String[] {REPORTS_PACKAGE + ".**"});
	}

	@Override
	public DaletInstallationInfo readFile(File file) throws FileNotFoundException, BadDaletInstallationInfoFileException {
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException("No installation info file " + file);
		}
		Object read;
		try (InputStream in = new FileInputStream(file);
				Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			read = xStream.fromXML(reader);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException | XStreamException e) {
			throw new BadDaletInstallationInfoFileException("Cannot read installation info file " + file + ": " + reason(e), e);
		}
		if (!(read instanceof DaletInstallationInfo)) {
			throw new BadDaletInstallationInfoFileException("Not an installation info file: " + file);
		}
		return (DaletInstallationInfo) read;
	}

	private static String reason(Exception e) {
		Throwable cause = e;
		while (cause.getCause() != null && (cause.getMessage() == null || cause.getMessage().trim().isEmpty())) {
			cause = cause.getCause();
		}
		String message = cause.getMessage();
		return message == null || message.trim().isEmpty() ? cause.getClass().getSimpleName() : message.trim();
	}
}
