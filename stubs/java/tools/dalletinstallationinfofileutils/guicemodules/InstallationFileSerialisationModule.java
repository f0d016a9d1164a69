// Stand-in for the maker's installation-info library (tools.dalletinstallationinfofileutils.guicemodules); written for this build.
package tools.dalletinstallationinfofileutils.guicemodules;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import tools.dalletinstallationinfofileutils.guicemodules.annotations.DaletInstallationInfoFileName;
import tools.dalletinstallationinfofileutils.guicemodules.annotations.DaletInstallationInfoReportName;
import tools.dalletinstallationinfofileutils.versioninfo.InstallationFileInfoReaderIfc;
import tools.dalletinstallationinfofileutils.versioninfo.InstallationFileInfoWriterIfc;
import tools.dalletinstallationinfofileutils.versioninfo.XstreamInstallationFileInfoReader;
import tools.dalletinstallationinfofileutils.versioninfo.XstreamInstallationFileInfoWriter;

/**
 * Binds the XStream reader and writer of installation info files and the names of those files.
 */
public class InstallationFileSerialisationModule extends AbstractModule {

	public static final String INFO_FILE_NAME = "daletInstallation.info";

	public static final String REPORT_FILE_NAME = "daletinstallationreport.info";

	@Override
	protected void configure() {
		bind(String.class).annotatedWith(DaletInstallationInfoFileName.class).toInstance(INFO_FILE_NAME);
		bind(String.class).annotatedWith(DaletInstallationInfoReportName.class).toInstance(REPORT_FILE_NAME);
	}

	@Provides
	InstallationFileInfoReaderIfc provideReader() {
		return new XstreamInstallationFileInfoReader(new XStream(new DomDriver()));
	}

	@Provides
	InstallationFileInfoWriterIfc provideWriter() {
		return new XstreamInstallationFileInfoWriter(new XStream(new DomDriver()));
	}
}
