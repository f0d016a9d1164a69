/*
 * Rewrites the host name after each '@' in the service XML file of a version's data directory to
 * the local publish or host name. A missing data path or an I/O failure becomes an error item, and
 * a missing XML file is skipped silently.
 */
package serviceimpl.tools.versionnormalization;

import com.dalet.dtk.runtime.LocalHostAddressHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.IllegalInstallationStateException;

import serviceimpl.tools.report.ActionReport;

public class DaletServiceFileNormalizer extends NormalizerBase {
    private static final Logger logger = LoggerFactory.getLogger(DaletServiceFileNormalizer.class);

    @Override
    public ActionReport normalizeVersion(long id) throws InterruptedException {
        ActionReport report = new ActionReport();
        try {
            String dataPath = versionDirUtils.getVersionDataPath(id);
            doReplace(dataPath);
        } catch (IllegalInstallationStateException e) {
            report.addErrorItem("DaletServiceFileNormalizer->cannot get version data path", e);
            logger.error(e.getMessage(), e);
        } catch (IOException e) {
            report.addErrorItem("DaletServiceFileNormalizer->cannot create DaletService.xml file", e);
            logger.error(e.getMessage(), e);
        }

        return report;
    }

    private void doReplace(String dataPath) throws IOException {
        String SERVICE_XML = "DaletService.xml";

        File daletServiceXml = new File(dataPath, SERVICE_XML);
        // A missing file is not an error, so the returned report stays empty.
        if (!daletServiceXml.exists()) {
            logger.debug("DaletService.xml is missed.");
            return;
        }

        String hostname = LocalHostAddressHelper.getInstance().getPublishOrHostName();

        String content = new String(Files.readAllBytes(daletServiceXml.toPath()));
        content = content.replaceAll("@\\s+", "@" + hostname + " ")
                .replaceAll("@DPBUILDER-[\\w\\d]+", "@" + hostname)
                .replaceAll("@<", "@" + hostname + "<");
        Files.write(daletServiceXml.toPath(), content.getBytes());
    }

    /**
     * Returns false for every id.
     */
    @Override
    public boolean isVersionNormalized(long id) throws InterruptedException {
        return false;
    }

    /**
     * Runs the replacement directly against a fixed local directory.
     */
    public static void main(String[] args) throws IOException {
        DaletServiceFileNormalizer normalizer = new DaletServiceFileNormalizer();
        normalizer.doReplace("C:\\tmp");
        System.out.println("xfdf");
    }
}
