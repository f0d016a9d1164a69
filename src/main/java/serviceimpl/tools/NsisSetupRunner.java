/*
 * Runs an NSIS installer through cmd and reports its progress to Observable observers, with the
 * installer's console output captured in an in-memory buffer. runSetup resets the shared state,
 * then starts a ProgressUpdateWorker thread and launches the process. When the process ends it
 * interrupts and joins the worker, then checks the exit status. The worker uses the revision
 * parsed from the setup file name to decide how to report progress. It either reads percentages
 * from a temp file or from the captured output, or it emulates progress on a timer. Both threads
 * share progressPercentage and installerOutputStream, so one instance should run one setup at a
 * time.
 */
package serviceimpl.tools;

import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.OperationFailedException;

/**
 * This class runs an NSIS setup and reports its progress to observers.
 */
public class NsisSetupRunner extends Observable {
  private static final Logger logger = LoggerFactory
      .getLogger(NsisSetupRunner.class);

  /**
   * Atomic because the worker thread writes it while observers and getProgressPercentage read it
   * from other threads.
   */
  private AtomicInteger progressPercentage = new AtomicInteger(0);

  /**
   * Receives the installer's stdout and stderr through the PumpStreamHandler, and the worker polls
   * it for comma-separated percentages. It is reset when each run starts and again when the worker
   * finishes.
   */
  private ByteArrayOutputStream installerOutputStream = new ByteArrayOutputStream();

  /**
   * When true, runSetup sleeps 60 s instead of launching the process, and exitStatus stays 0, so
   * the run counts as a success. Only main sets it.
   */
  private boolean mock = false;

  @Inject
  public NsisSetupRunner() {

  }

  /**
   * Takes the third underscore-separated token as the revision, e.g. "Name_1_273409_x64.exe" gives
   * 273409. Fewer than three tokens raises ArrayIndexOutOfBoundsException, and a non-numeric token
   * raises NumberFormatException, both before the worker starts.
   */
  private long getRevisionFromFileName(File file) {
    String[] splitName = file.getName().split("_");
    String revision = splitName[2];
    return Long.parseLong(revision);
  }

  /**
   * @param setup
   *          The setup file to run
   * @param targetDir
   *          the directory to install the product to
   * @param withoutJavaInstallation
   *          whether the setup should skip the Java installation
   */
  public void runSetup(File setup, String targetDir,
      boolean withoutJavaInstallation) throws OperationFailedException,
      InterruptedException, IOException {
    int exitStatus = 0;
    // Cleared before the worker starts so that output from an earlier run is not parsed as
    // progress.
    installerOutputStream.reset();
    setProgressPercentage(0);
    setChanged();
    notifyObservers();

    String setupStr = setup.getAbsoluteFile().getPath();
    CommandLine command = buildCommandString(targetDir, setupStr,
        withoutJavaInstallation);

    ProgressUpdateWorker progressUpdater = new ProgressUpdateWorker(
        getRevisionFromFileName(setup), setupStr);

    File percentFile = progressUpdater.getPercentFile();

    // A leftover percent file would end the worker's initial wait at once and feed it stale
    // values, so it is removed first.
    if (percentFile.exists()) {
      Files.delete(percentFile.toPath());
    }

    // Started before the process so that the worker's wait covers the whole install.
    progressUpdater.start();

    logger.debug("Running setup command: {}", command);

    DefaultExecutor executor = new DefaultExecutor();
    DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();

    PumpStreamHandler streamHandler = new PumpStreamHandler(
        installerOutputStream);
    executor.setStreamHandler(streamHandler);

    if (mock) {
      Thread.sleep(60000);// for test mock
    } else {
      try {
        // Asynchronous execute, and waitFor blocks until the process exits. Only after that does
        // getExitValue hold the exit code.
        executor.execute(command, resultHandler);
        resultHandler.waitFor(); // wait forever
        exitStatus = resultHandler.getExitValue();
      } catch (InterruptedException e) {
        // The worker ends only on interrupt, so it is stopped and joined here as well.
        progressUpdater.interrupt();
        progressUpdater.join();
        throw e;
      } catch (IOException e) {
        logger.error("ExecuteException happened while executing {}", command);
        progressUpdater.interrupt();
        progressUpdater.join();
        throw new OperationFailedException(
            "ExecuteException happened while executing " + command
                + "; the exception is: " + e.getMessage());
      }
    }

    progressUpdater.interrupt();
    // The join makes sure the worker has made its last update and reset the buffer before the
    // final 100 below, so no late worker notification can override it.
    progressUpdater.join();

    if (exitStatus != 0) {
      logger.error("Error while executing: {}. ExitStatus = {}", command,
          exitStatus);
      throw new OperationFailedException(
          "net share /delete existed with status: " + exitStatus);
    } else {
      logger.debug("Command executed successfully: {}", command);
      setProgressPercentage(100);
      setChanged();
      notifyObservers();
    }
  }

  /**
   * Example: with the setup at C:\a b\s.exe, the target C:\P&Q and Java installation wanted, the
   * non-XP branch yields cmd /C ""C:\a b\s.exe" 1 /S /D=C:\P^&Q". The digit after the setup path
   * is 1 to install Java and 0 to skip it.
   */
  private CommandLine buildCommandString(String deployDirStr, String setupStr,
      boolean withoutJavaInstallation) {
    CommandLine cl;
    String argAllJava = withoutJavaInstallation ? " 0" : " 1";
    // Quoted, so a space in the setup path does not split it; inside quotes carets would stay.
    String setupArg = "\"" + setupStr + "\"";
    String deployDirArg = escapeForCmd(deployDirStr);
    // Both branches run through "cmd /C". Outside this OS version the whole command is wrapped in
    // one more pair of quotes, which cmd strips. Passing false keeps commons-exec from adding
    // quotes of its own.
    if (System.getProperty("os.name").contains("Windows XP")) {
      cl = new CommandLine("cmd");
      cl.addArgument("/C", false);
      cl.addArgument(setupArg + argAllJava + " /S /D=" + deployDirArg, false);
    } else {
      cl = new CommandLine("cmd");
      cl.addArgument("/C", false);
      cl.addArgument("\"" + setupArg + argAllJava + " /S /D=" + deployDirArg
          + "\"", false);
    }
    return cl;
  }

  /**
   * Prefixes each cmd metacharacter with a caret, e.g. "a&b(1)" becomes "a^&b^(1^)". An empty
   * value stays empty.
   */
  private static String escapeForCmd(String value) {
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      if ("^&|<>()%!\"".indexOf(c) >= 0) {
        sb.append('^');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * @return The percentage of the setup progress.
   */
  public int getProgressPercentage() {
    return progressPercentage.get();
  }

  private void setProgressPercentage(int progressPercentage) {
    this.progressPercentage.set(progressPercentage);
  }

  /**
   * Runs until it is interrupted by runSetup, or, in file mode, until the file reports 100.
   */
  class ProgressUpdateWorker extends Thread {
    private static final long DALET_REVISION_WITH_NSIS_OUTPUT_SUPPORT = 273409;

    private final long revision;
    private String setupStr;

    ProgressUpdateWorker(long revision, String setupStr) {
      this.revision = revision;
      this.setupStr = setupStr;
    }

    /**
     * On interrupt it sets progress to 100 and restores the interrupt flag, so the emulation loop
     * in run exits on its next check.
     */
    private void delay(int millis) {
      try {
        Thread.sleep(millis);
      } catch (InterruptedException e) {
        progressPercentage.set(100);
        Thread.currentThread().interrupt();
      }
    }

    /**
     * Polls every 30 s until the percent file exists or the captured output is longer than 5
     * characters. The limit is 500 rounds (250 min) when the revision is above 271000, otherwise
     * 20 rounds (10 min). Each round adds 1% so observers see movement. After an interrupt the
     * flag stays set, so each remaining sleep throws at once and the loop finishes quickly.
     */
    private void waitForNsisDaletInstallationOutput() {
      File percentFile = getPercentFile();

      boolean needWaitForever = revision > 271000;
      logger.debug("wait can take 50 mins");

      int maxWaitCount = needWaitForever ? 500 : 20;

      logger.debug("max wait time(seconds): {}", maxWaitCount * 30);
      for (int i = 0; i < maxWaitCount; i++) {
        logger.debug("before getPercentFile");
        if (percentFile.exists()) {
          logger.debug("exist file");
          return;
        }
        logger.debug("after getPercentFile");

        logger.debug("before installerOutputStream.toString()");
        if (installerOutputStream != null && installerOutputStream.size() > 0
            && installerOutputStream.toString().length() > 5) {
          logger.debug("exist console");
          return;
        }
        logger.debug("after installerOutputStream.toString()");

        try {
          Thread.sleep(30000);

          progressPercentage.set(Math.min(progressPercentage.get() + 1, 100));
          setChanged();
          notifyObservers();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }

      logger.error("cant detect percents: no console output, no percent file");
    }

    /**
     * Divides the gap between two back-to-back nanoTime readings by 300 to get a delay scale,
     * which is 1.0 when the readings are equal. A 600 ns gap gives 2.0, so a step below 20% waits
     * 9000 ms.
     */
    private float calcProcessorPerformanceCoefficient() {
      float processorPerformanceCoefficient = 1.0f;

      long start = System.nanoTime();
      long end = System.nanoTime();
      if (end > start)
        processorPerformanceCoefficient = (end - start) / 300.0f;

      return processorPerformanceCoefficient;
    }

    /**
     * Increments before notifying. Once the value passes 100, it returns without notifying or
     * sleeping.
     */
    private void emulateNsisDaletInstallationProgress() {
      int currentProgress = progressPercentage.incrementAndGet();

      if (currentProgress > 100) {
        return;
      }

      final float processorPerformanceCoefficient = calcProcessorPerformanceCoefficient();

      // Fake progress step delays:
      // from 0% to 20% = 4500ms
      // from 20% to 45% = 4000ms
      // from 45% to 100% = 4200ms
      setChanged();
      notifyObservers();
      // Picks the delay band from the new value, e.g. 30% falls in the 20–45 band and waits 4000
      // ms times the coefficient.
      if (currentProgress >= 0 && currentProgress < 20) {
        delay((int) (processorPerformanceCoefficient * 4500));
      } else if (currentProgress >= 20 && currentProgress < 45) {
        delay((int) (processorPerformanceCoefficient * 4000));
      } else {
        delay((int) (processorPerformanceCoefficient * 4200));
      }
    }

    /**
     * Re-reads the file every 5 s. When it reads 100 it deletes the file and stops, so the next
     * run starts without it. An interrupt ends the loop. Any other exception is logged and the
     * read is retried at once, without sleeping.
     */
    private void readProgressFromFile() {
      logger.debug("readProgressFromFile");
      File setupProgress = getPercentFile();
      logger.debug("read line from percent file: {}", setupProgress);
      while (!Thread.currentThread().isInterrupted()) {
        try {
          int percentage = readFileAndSetProgressPercentage(setupProgress);

          if (percentage != 100) {
            Thread.sleep(5000);
          } else {
            Files.delete(setupProgress.toPath());
            break;
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        } catch (Exception e) {
          logger.error(e.getMessage(), e);
        }
      }
    }

    /**
     * Reads only the first line and applies its last comma-separated value, e.g. "10, 25, 40" sets
     * 40. A missing file or an empty line returns 0 and leaves progress unchanged. A non-numeric
     * last value is caught and also returns 0.
     */
    int readFileAndSetProgressPercentage(File percentFile) throws IOException {
      int lastPercent = 0;
      if (percentFile.exists()) {
        try (BufferedReader bufferedReader = new BufferedReader(
            new FileReader(percentFile))) {
          String line = bufferedReader.readLine();
          if (line != null) {
            logger.debug("read line from percent file: {}", line);
            String[] percents = line.split(",");
            if (percents.length > 0) {
              for (int i = percents.length - 1; i >= 0; i--) {
                if (percents[i] == null) {
                  continue;
                }

                String percent = percents[i].trim();
                logger.debug("parsing percent from file: {}", percent);
                int percentInt = Integer.parseInt(percent);
                logger.debug("readProgressFromFile::file::{}", percentInt);

                lastPercent = percentInt;
                progressPercentage.set(percentInt);
                setChanged();
                notifyObservers();
                break;
              }
            }
          }

        } catch (NumberFormatException e) {
          logger.trace(e.getMessage(), e);
        }
      }
      return lastPercent;
    }

    /**
     * Builds <tmpdir>/<name>.txt, where name is the setup's file name cut at the first occurrence
     * of one of two marker substrings. If neither marker is present, indexOf returns -1 and
     * substring throws StringIndexOutOfBoundsException, already at runSetup's first call.
     */
    private File getPercentFile() {
      String name = new File(setupStr).getName();
      String suffix = ".txt";
      if (name.contains("DaletGalaxy")) {
        name = name.substring(name.indexOf("DaletGalaxy"));
      } else {
        name = name.substring(name.indexOf("DaletPlus"));
      }

      File file = new File(System.getProperty("java.io.tmpdir"), name + suffix);

      logger.debug("getPercentFile: {}", file.getAbsolutePath());
      return file;
    }

    /**
     * After the wait, file mode is used when the percent file exists. Otherwise console mode
     * re-splits the whole buffer every 500 ms, and startOffsetInOutputStream skips tokens already
     * handled. For example, "5,10," gives the offset 2, and a later "5,10,15," applies only 15.
     * Non-numeric tokens still advance the offset.
     */
    private void readProgressFromNsisOutput() {
      logger.debug("readProgressFromNsisOutput");
      waitForNsisDaletInstallationOutput();
      logger
          .debug("readProgressFromNsisOutput::waitForNsisDaletInstallationOutput done");
      if (getPercentFile().exists()) {
        logger.debug("readProgressFromFile::file");
        readProgressFromFile();
      } else { // console
        logger.debug("readProgressFromFile::console");
        int startOffsetInOutputStream = 0;
        while (!Thread.currentThread().isInterrupted()) {
          String installerOutput = installerOutputStream.toString();
          if (installerOutput.length() > 0) {
            logger.debug("readProgressFromFile::console::full{}",
                installerOutput);
            String[] percents = installerOutput.split(",");
            for (int i = startOffsetInOutputStream; i < percents.length; i++) {
              logger.debug("readProgressFromFile::console::{}", percents[i]);

              try {
                progressPercentage.set(Integer.parseInt(percents[i].trim()));
                setChanged();
                notifyObservers();
              } catch (NumberFormatException e) {
                logger.trace(e.getMessage(), e);
              }
              startOffsetInOutputStream++;
            }
          }
          try {
            Thread.sleep(500);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }
      }
    }

    @Override
    public void run() {
      // Revisions at or above the threshold report real progress, and older ones get the timed
      // emulation.
      if (revision >= DALET_REVISION_WITH_NSIS_OUTPUT_SUPPORT) {
        readProgressFromNsisOutput();
      } else {
        // Emulate the setup progress
        while (!Thread.currentThread().isInterrupted()) {
          emulateNsisDaletInstallationProgress();
        }
      }

      // Clears the captured output once the worker is done, so that only the next run's output is
      // parsed.
      installerOutputStream.reset();
      logger.debug(
          "NsisSetupRunner$ProgressUpdateWorker.run -> is completed!");
    }
  }

  /**
   * Manual check: it reconfigures log4j and logs every progress notification. The run uses mock
   * mode, and the file name yields revision 0, so the worker emulates progress during the 60 s
   * sleep.
   */
  public static void main(String[] args) throws Exception {
    ((LoggerContext) LogManager
        .getContext(false)).reconfigure();

    NsisSetupRunner runner = new NsisSetupRunner();

    runner.addObserver((o, arg) -> {
      logger.info("progress: {}", ((NsisSetupRunner) o).getProgressPercentage());
    });

    runner.mock = true;
    runner.runSetup(new File("DaletPlus_0_0_English_x64.exe"), "", false);
  }
}
