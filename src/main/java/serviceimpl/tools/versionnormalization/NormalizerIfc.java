/*
 * Contract for normalizers: fix one version or every installed version, each call returning an
 * ActionReport, or test whether one version is normalized.
 */
package serviceimpl.tools.versionnormalization;

import serviceimpl.tools.report.ActionReport;

public interface NormalizerIfc {

	ActionReport normalizeVersion(long id) throws InterruptedException;
	
	boolean isVersionNormalized(long id) throws InterruptedException;
	
	ActionReport normalizeAllVersions() throws InterruptedException;
	
}
