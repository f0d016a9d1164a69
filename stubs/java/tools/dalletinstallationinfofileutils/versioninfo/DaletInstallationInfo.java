// Stand-in for the maker's installation-info library (tools.dalletinstallationinfofileutils.versioninfo); written for this build.
package tools.dalletinstallationinfofileutils.versioninfo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports.InstallationFilesRevisionsReport;

/**
 * What an installed version says about itself (daletInstallation.info, and its report copy
 * daletinstallationreport.info). Kept as XStream XML; the fields are written in declaration order.
 */
public class DaletInstallationInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String svnUrl;

	private long svnRevision;

	private Date lastChangeDate;

	private String daletVersion;

	private String language;

	private String[] args;

	private boolean is64;

	private InstallationFilesRevisionsReport filesRevisionsReport;

	/**
	 * An empty info: revision 0, 32-bit, everything else unset.
	 */
	public DaletInstallationInfo() {
	}

	public DaletInstallationInfo(String svnUrl, long svnRevision, Date lastChangeDate, String daletVersion,
			String language, String[] args, boolean is64) {
		this.svnUrl = svnUrl;
		this.svnRevision = svnRevision;
		this.lastChangeDate = lastChangeDate;
		this.daletVersion = daletVersion;
		this.language = language;
		this.args = args;
		this.is64 = is64;
	}

	public String getSvnUrl() {
		return svnUrl;
	}

	public long getSvnRevision() {
		return svnRevision;
	}

	public void setSvnRevision(long svnRevision) {
		this.svnRevision = svnRevision;
	}

	public String getDaletVersion() {
		return daletVersion;
	}

	public void setDaletVersion(String daletVersion) {
		this.daletVersion = daletVersion;
	}

	public String getLanguage() {
		return language;
	}

	public boolean getIs64() {
		return is64;
	}

	public InstallationFilesRevisionsReport getFilesRevisionsReport() {
		return filesRevisionsReport;
	}

	public void setFilesRevisionsReport(InstallationFilesRevisionsReport filesRevisionsReport) {
		this.filesRevisionsReport = filesRevisionsReport;
	}

	/**
	 * One-line form for logs.
	 */
	public String toStringF() {
		return "DaletInstallationInfo[svnUrl=" + svnUrl + ", svnRevision=" + svnRevision + ", lastChangeDate="
				+ lastChangeDate + ", daletVersion=" + daletVersion + ", language=" + language + ", args="
				+ Arrays.toString(args) + ", is64=" + is64 + ", filesRevisionsReport="
				+ (filesRevisionsReport == null ? "none" : "present") + "]";
	}
}
