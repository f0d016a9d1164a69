package serviceimpl.tools.versionconfiguration;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;

import serviceimpl.tools.report.ActionReport;
import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;

/**
 * Base for configurators that carry one kind of configuration from one installed version to
 * another. Subclasses supply configureVersion(id, fromVersion, force); copy() gives them the
 * shared .ini merge-or-copy rule.
 */
public abstract class ConfiguratorBase implements ConfiguratorIfc
{
  private static Logger logger = LoggerFactory.getLogger(ConfiguratorBase.class);
  private static final String DTK_MODULES_EXCEPTIONS_KEY = "DTK_MODULES_EXCEPTIONS";
  @Inject
  protected DaletVersionDirectoryUtils versionDirUtils;

  @Override
  public ActionReport configureVersion(long id, long fromVersion)
  {
    // The two-argument form always runs with force = true.
    return configureVersion(id, fromVersion, true);
  }

  @Override
  public ActionReport configureAllVersions(long fromVersion, boolean force)
  {
    List<DaletInstallationDescriptor> installedVersions = this.versionDirUtils.getInstalledVersionsFilesInfo();
    ActionReport report = new ActionReport();
    for(DaletInstallationDescriptor version : installedVersions)
    {
      long id = version.getSelf();
      // The source version is skipped, so it is never configured from itself. Each target's report
      // is added to a single combined report.
      if (id != fromVersion)
      {
        ActionReport currentReport = configureVersion(id, fromVersion, force);
        report.addReport(currentReport);
      }
    }
    return report;
  }

  // copy of ini file to map: each record key is a section, value is a list of lines from the section
  // line order within a section is kept and any comments and empty lines are part of value lines
  // the lines before the first section header are kept under the key "", sections keep file order
  private static HashMap<String, List<String>> loadIniFile(File file) throws IOException
  {
    List<String> lines = Files.readAllLines(file.toPath());
    HashMap<String, List<String>> result = new LinkedHashMap<>();
    String currentSection;
    List<String> resList = new ArrayList<>();
    result.put("", resList);
    for(String line : lines)
    {
      if (line.trim().startsWith("["))
      {
        // The section key is the raw header line with its whitespace, so the same header must be
        // spelled the same way in both files to match.
        currentSection = line;
        resList = new ArrayList<>();
        result.put(currentSection, resList);
      } else
      {
        resList.add(line);
      }
    }
    return result;
  }

  private static void saveIniFile(File file, HashMap<String, List<String>> iniContent) throws IOException
  {
    StringBuilder stringBuilder = new StringBuilder();
    String separator = System.getProperty("line.separator");

    for(Map.Entry<String, List<String>> entry : iniContent.entrySet())
    {
      if (!entry.getKey().isEmpty())
      {
        stringBuilder.append(entry.getKey()).append(separator);
      }
      for(String line : entry.getValue())
      {
        stringBuilder.append(line).append(separator);
      }
    }
    // The target file is overwritten in full, in UTF-8 as loadIniFile reads it, with the platform
    // line separator.
    Files.write(file.toPath(), stringBuilder.toString().getBytes(StandardCharsets.UTF_8));
  }

  // the goal of 3WayMerge - each section of the target takes the section from fromIniFile
  // and keeps the keys and comments of toIniFile that are missing there
  // sections present only in fromIniFile are not added
  private static void iniFiles3WayMerge(File toConfigIni, File fromConfigIni) throws IOException
  {
    HashMap<String, List<String>> toIniFile = loadIniFile(toConfigIni);
    HashMap<String, List<String>> fromIniFile = loadIniFile(fromConfigIni);

    // trim sections that are only in toIniFile (not in fromIniVersion)
    Iterator<Map.Entry<String, List<String>>> toIniIterator = toIniFile.entrySet().iterator();
    // Removing through the iterator avoids a ConcurrentModificationException while walking the
    // map.
    while (toIniIterator.hasNext())
    {
      Map.Entry<String, List<String>> entry = toIniIterator.next();
      if (!fromIniFile.containsKey(entry.getKey()))
      {
        // no such section in fromIniFile - remove section from toIniFile and thus from target copy of ini
        toIniIterator.remove();
      }
    }

    // for each section in toIniFile - add entry from fromIniFile if it is missing
    for(Map.Entry<String, List<String>> entry : toIniFile.entrySet())
    {
      String toIniKey = entry.getKey();
      List<String> fromIniSection = fromIniFile.get(toIniKey); // get section from source version if exists
      List<String> toIniSection = entry.getValue();

      // we will fill new section by take section from new version and add any key that is missing there
      List<String> newToIniSection = new ArrayList<>(fromIniSection);

      for(String line : toIniSection)
      {
        // Lines taken from the target are trimmed. Its comment lines that the source section lacks
        // are appended after all source lines.
        line = line.trim();
        if (line.startsWith(";"))
        {
          if (!fromIniSection.contains(line))
          {
            newToIniSection.add(line);
          }
        }
        else if (line.contains("="))
        {
          // The key is the text before the first "=". For example, "Port=80" gives "Port".
          String key = line.split("=")[0];
          boolean isAlreadyInList = false;
          for(String l : newToIniSection)
          {
            // A line counts as already present when its own key, the text before its first "=",
            // is the same key.
            if (l.split("=")[0].trim().equals(key.trim()))
            {
              isAlreadyInList = true;
              if(key.equals(DTK_MODULES_EXCEPTIONS_KEY)){
                // Removing from the list being iterated is allowed only because the loop breaks
                // right after.
                newToIniSection.remove(l);
                newToIniSection.add(mergeDtkModulesExceptionsLines(fromIniSection, line));
              }
              break;
            }
          }
          // only if there is no such key in targetIni we will add this line to target Ini
          if (!isAlreadyInList)
          {
            newToIniSection.add(line);
          }
        }
      }
      entry.setValue(newToIniSection);
    }
    // save updated toIniFile instead of target ini file
    saveIniFile(toConfigIni, toIniFile);
  }

  private static String mergeDtkModulesExceptionsLines(List<String> fromIniSection, String toDtkModulesExceptionsLine) {

    String result = toDtkModulesExceptionsLine;
    for(String line : fromIniSection){
      if(line.split("=")[0].trim().equals(DTK_MODULES_EXCEPTIONS_KEY)){
        // The merged line is always rebuilt with the bare key. For example, "A B" from the source
        // and "B C" from the target give "DTK_MODULES_EXCEPTIONS=" followed by A, B and C in any
        // order.
        result = String.format("%s=%s",DTK_MODULES_EXCEPTIONS_KEY,  mergeLines(line, toDtkModulesExceptionsLine));
      }
    }
    return result;
  }

  private static String mergeLines(String line1, String line2) {
    // The values are the text after the first "=". A line like "KEY=" adds no value.
    String values1 = line1.split("=", 2)[1];
    String values2 = line2.split("=", 2)[1];
    Set<String> mergedValues = new HashSet<>();
    mergedValues.addAll(Arrays.asList(values1.split(" ")));
    mergedValues.addAll(Arrays.asList(values2.split(" ")));
    mergedValues.remove("");
    // Duplicate values collapse into one, and HashSet order decides the output order.
    return String.join(" ", mergedValues);
  }

  /**
   * Existing target .ini files, except Translate.ini, are merged. Any other file is copied only
   * when force is set or the target is missing. Returns false when the file is left alone.
   */
  protected boolean copy(String directory, File sourceFile, boolean force) throws IOException
  {
    boolean res = true;
    File targetFile = new File(directory, sourceFile.getName());
    logger.debug("Configurator: trying to copy File {} to {}", sourceFile, targetFile);
    logger.debug("Configurator: force = {}. Target file exists  = {} can write = {} source file can read = {}", force, targetFile.exists(), targetFile.canWrite(), sourceFile.canRead());

    // Translate.ini, in any letter case, is never merged and always takes the plain-copy path.
    if ( (sourceFile.getName().compareToIgnoreCase("Translate.ini") != 0) &&
         (sourceFile.getAbsolutePath().toLowerCase().endsWith(".ini")) &&
         (targetFile.exists()) )
    {
      // 3Way merge of .ini
      // copy keys that are missing
      try
      {
        iniFiles3WayMerge(targetFile, sourceFile);
      }
      catch (Exception ex)
      {
        // if 3-way merge failed, fall back to a plain copy
        logger.error("copy failed", ex);
        // The target still exists at this point, so the fallback copy happens only when force is
        // set.
        if (force || !targetFile.exists())
        {
          FileUtils.copyFile(sourceFile, targetFile);
        }
        else
        {
         logger.debug("Configurator: Not copying file: {}",targetFile);
         return false;
        }
      }
      logger.debug("Configurator: File {} copied to {}",sourceFile, targetFile);
    }
    else {
      // we copy some file
      if (force || !targetFile.exists()) {
        FileUtils.copyFile(sourceFile, targetFile);
      } else {
        logger.debug("Configurator: Not copying file: {}", targetFile);
        return false;
      }
      logger.debug("Configurator: File {} copied to {}",sourceFile, targetFile);
    }

    return res;
  }

}
