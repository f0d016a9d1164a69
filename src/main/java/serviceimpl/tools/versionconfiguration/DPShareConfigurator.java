/*
 * Checks for a DPShare folder next to the source version's data directory. When the folder exists,
 * the report gets a warning banner saying the share must be copied and configured by hand; nothing
 * is copied in either case. The remaining methods report every version as configured, mark the
 * configurator optional and leave the configuration state untouched.
 */
package serviceimpl.tools.versionconfiguration;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.google.inject.Inject;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.InstallationConfigurationState;

import serviceimpl.tools.report.ActionReport;

public class DPShareConfigurator extends ConfiguratorBase
{

  public static final Logger logger = LoggerFactory.getLogger(DPShareConfigurator.class);

  @Inject
  public DPShareConfigurator()
  {
  }

  @Override
  public ActionReport configureVersion(long id, long fromVersion, boolean force)
  {
    ActionReport report = new ActionReport();
    try
    {

      report.addInfoItem("[DPShare configurator] - Searching for DPShare folder...");

      File sourceDir = new File(this.versionDirUtils.getVersionDataPath(fromVersion));
      // The folder is looked up as a sibling of the data directory: for a data path D\Data the
      // string D\Data\..\DPShare\ resolves to D\DPShare.
      File DPShareDir = new File(sourceDir.getAbsolutePath() + "\\..\\DPShare\\");

      logger.info("[DPShare configurator] - Searching for DPShare folder... in "+ DPShareDir.getAbsolutePath());

      // Finding the folder only adds four warning items to the report; the target version is not
      // changed in either branch.
      if(DPShareDir.exists())
      {
        logger.warn("[DPShare configurator] - Found dp share folder in version " + fromVersion + " The folder will not be copied");
        report.addWarnItem("[DPShare configurator] ************************************ WARNING *****************************************");
        report.addWarnItem("[DPShare configurator] * Found DPShare folder in source version("+fromVersion+") , you must copy and        *");
        report.addWarnItem("[DPShare configurator] * configure the share and storage manually , DaletInstaller will not copy this share *");
        report.addWarnItem("[DPShare configurator] **************************************************************************************");
      } else {
        report.addInfoItem("[DPShare configurator] - No DPShare folder found.");
        logger.info("[DPShare configurator] - No DPShare folder found.");
      }
    } catch (IllegalInstallationStateException e)
    {
      // A data path resolution failure is recorded as a warning item, not an error item.
      report.addWarnItem("[DPShare configurator] - exception occured - "+e);
    }


    return report;
  }

  @Override
  public boolean isVersionConfigured(long id) throws OperationFailedException {
    // Always true, so this configurator never causes a version to be reported as unconfigured.
    return true;
  }

  @Override
  public boolean isMandatory() {
    return false;
  }

  @Override
  public void fillVersionConfigurationState(InstallationConfigurationState configurationState, long id, String daletVersion) throws OperationFailedException {

  }
}
