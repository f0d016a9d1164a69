// Stand-in for the maker's installation-info library (tools.dalletinstallationinfofileutils.versioninfo); written for this build.
package tools.dalletinstallationinfofileutils.versioninfo;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes installation info files as XStream XML (UTF-8), root element daletInstalletionInfo and
 * String items as arg.
 */
public class XstreamInstallationFileInfoWriter implements InstallationFileInfoWriterIfc {

	private final XStream xStream;

	public XstreamInstallationFileInfoWriter(XStream xStream) {
		this.xStream = xStream;
		xStream.alias(XstreamInstallationFileInfoReader.INFO_ALIAS, DaletInstallationInfo.class);
		xStream.alias(XstreamInstallationFileInfoReader.ARG_ALIAS, String.class);
	}

	@Override
	public void writeFile(File file, DaletInstallationInfo info) throws IOException {
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			xStream.toXML(info, writer);
			writer.write(System.lineSeparator());
		} catch (XStreamException e) {
			throw new IOException("Cannot write installation info file " + file + ": " + e.getMessage(), e);
		}
	}
}
