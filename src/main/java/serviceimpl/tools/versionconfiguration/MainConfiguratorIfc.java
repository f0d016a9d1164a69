package serviceimpl.tools.versionconfiguration;

import serviceimpl.tools.report.ActionReport;

/**
 * Extends ConfiguratorIfc with entry points that always use the active installation as the source
 * version.
 */
public interface MainConfiguratorIfc extends ConfiguratorIfc {

	/**
	 * For all installed or active version, configure according to active
	 * installation
	 * 
	 * @throws InterruptedException 
	 */
	ActionReport configureAllVersionsFromActive() throws InterruptedException;

	/**
	 * Configure target version (id) from the active version
	 * 
	 * @param id
	 *            the target version
	 * @param force
	 *            override older configuration if true
	 */
	ActionReport configureVersionFromActive(long id, boolean force);

}
