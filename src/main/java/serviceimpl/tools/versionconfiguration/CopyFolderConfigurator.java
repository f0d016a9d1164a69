/*
 * Copies a fixed set of configuration folders, plus one keystore file, from the data directory of
 * one version into that of another. configureVersion resolves both data paths through
 * versionDirUtils and appends each suffix. It then hands every source and target pair to
 * copyFolder or copyFile, which share the caller's ActionReport and skip sources that do not
 * exist. isVersionConfigured looks only at the target's BPM folder; the configurator is optional
 * and adds nothing to the configuration state.
 */
package serviceimpl.tools.versionconfiguration;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.InstallationConfigurationState;

import serviceimpl.tools.report.ActionReport;

public class CopyFolderConfigurator extends ConfiguratorBase
{
  /**
   * Each suffix begins with a backslash because it is concatenated straight onto the data path
   * string rather than joined with File(parent, child).
   */
  private static final String OREO = "\\OREO";
  private static final String DALET_REST_XCHANGE = "\\DaletRestXChange";
  private static final String BPM = "\\BPM";
  private static final String PADSERVER_CONFIG = "\\PADServer-config";
  private static final String WEBSERVICE_CONFIG = "\\webservice";
  /**
   * Unlike the folder suffixes this is a bare file name, resolved under the webservice folder with
   * File(parent, child).
   */
  private static final String WEBSERVICE_CONFIG_KEYSTORE = "keystore";

  private Logger logger = LoggerFactory.getLogger(CopyFolderConfigurator.class);

  @Override
  public ActionReport configureVersion(long id, long fromVersion, boolean force)
  {
    ActionReport report = new ActionReport();
    try
    {
      // If either data path cannot be resolved, IllegalInstallationStateException skips every copy
      // and the catch adds a single error item to the report.
      String source = this.versionDirUtils.getVersionDataPath(fromVersion);
      String target = this.versionDirUtils.getVersionDataPath(id);

      String DaletRestXChangeSrc = source+ DALET_REST_XCHANGE;
      String DaletRestXChangeDst = target+ DALET_REST_XCHANGE;
      String bpmSource = source + BPM;
      String bpmTarget = target + BPM;
      String oreoSource = source + OREO;
      String oreoTarget = target + OREO;
      String PADServerConfigSrc = source + PADSERVER_CONFIG;
      String PADServerConfigDst = target + PADSERVER_CONFIG;
      String webserviceConfigSrc = source + WEBSERVICE_CONFIG;
      String webserviceConfigDst = target + WEBSERVICE_CONFIG;

      File srcBpm = new File(bpmSource);
      File dstBpm = new File(bpmTarget);
      File srcOreo = new File(oreoSource);
      File dstOreo = new File(oreoTarget);

      File srcRestXChange = new File(DaletRestXChangeSrc);
      File dstRestXChange = new File(DaletRestXChangeDst);

      File srcPADServerConfig = new File(PADServerConfigSrc);
      File dstPADServerConfig = new File(PADServerConfigDst);

      File srcWebserviceConfig = new File(webserviceConfigSrc);
      File dstWebserviceConfig = new File(webserviceConfigDst);

      // Each helper logs its own IOException and adds it to the report, so one failed folder does
      // not stop the rest. Force is not used.
      copyFolder(srcOreo, dstOreo, report);
      copyFolder(srcBpm, dstBpm, report);
      copyFolder(srcRestXChange ,dstRestXChange, report);
      copyFolder(srcPADServerConfig, dstPADServerConfig, report);
      // replace is false, so a keystore already present in the target is kept and only a missing
      // one is copied.
      copyFile(new File(srcWebserviceConfig, WEBSERVICE_CONFIG_KEYSTORE), new File(dstWebserviceConfig, WEBSERVICE_CONFIG_KEYSTORE) , false, report);


    } catch (IllegalInstallationStateException e)
    {
      logger.error("failed to copy bpm from "+ fromVersion +"to " + id,e);
      report.addErrorItem("failed to copy bpm from "+ fromVersion +"to " + id + " " + e.getMessage(),e);
    }
    return report;
  }

  /**
   * FileUtils.copyDirectory merges into an existing target: source files overwrite same-named
   * ones, and files found only in the target stay in place.
   */
  private void copyFolder(File source, File target, ActionReport report)
  {
    try
    {
      if(!source.exists()){
        logger.debug("there is no  folder in "+ source.getAbsolutePath() +" ignore  configurator");
        return;
      }
      FileUtils.copyDirectory(source, target);
    } catch (IOException e)
    {
      logger.error(e.getMessage(),e);
      report.addErrorItem("failed to copy " + source + " to " + target + " " + e.getMessage(), e);
    }
  }

  /**
   * A missing source is only logged at debug level; when replace is false an existing target is
   * left unchanged and no report item is added.
   */
  private void copyFile(File source, File target, boolean replace, ActionReport report){
    try
    {
      if(!source.exists()){
        logger.debug("there is no  folder in "+ source.getAbsolutePath() +" ignore  configurator");
        return;
      }
      if (replace || !target.exists()){
        FileUtils.copyFile(source, target);
      }
    } catch (IOException e)
    {
      logger.error(e.getMessage(),e);
      report.addErrorItem("failed to copy " + source + " to " + target + " " + e.getMessage(), e);
    }
  }

  @Override
  public boolean isVersionConfigured(long id)
  {
    boolean ans = false;
    try
    {
      // Only the BPM folder is checked, so a version counts as configured once BPM exists even if
      // other folders failed to copy; a path resolution failure yields false.
      String path = this.versionDirUtils.getVersionDataPath(id);
      path = path + BPM;
      File ver = new File(path);
      ans = ver.exists();
    } catch (IllegalInstallationStateException e)
    {
      e.printStackTrace();
    }
    return ans;
  }

  @Override
  public boolean isMandatory()
  {
    return false;
  }

  @Override
  public void fillVersionConfigurationState(InstallationConfigurationState configurationState, long id, String daletVersion)
  {
    // nothing to do here
  }


}
