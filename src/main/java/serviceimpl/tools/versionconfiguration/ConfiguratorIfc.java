package serviceimpl.tools.versionconfiguration;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import service.serviceapi.InstallationConfigurationState;

import serviceimpl.tools.report.ActionReport;

/**
 * Each implementation handles one kind of per-version configuration. The configure calls report
 * problems through the returned ActionReport instead of declaring checked exceptions.
 */
public interface ConfiguratorIfc
{
  /*
  * copy config files from source to target
  * */
  public ActionReport configureVersion(long id, long fromVersion, boolean force);

  public boolean isVersionConfigured(long id) throws OperationFailedException;

  public boolean isMandatory();

  /*
 * copy config files from source to target
 * */
  public ActionReport configureVersion(long id, long fromVersion);

  /*
 * copy config files from source to target, for each version in the system other then from source
 * */
  public ActionReport configureAllVersions(long fromVersion, boolean force) throws InterruptedException;

  void fillVersionConfigurationState(InstallationConfigurationState configurationState, long installationId, String daletVersion) throws OperationFailedException;

}
