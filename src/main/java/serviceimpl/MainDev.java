/*
 * A development entry point whose main only makes log4j reload its configuration.
 */
package serviceimpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import serviceimpl.tools.versiondirectory.DaletVersionDirectoryUtils;

import tools.jmxtools.mbeanpublisher.JmxRmiConnector;
import tools.jmxtools.mbeanpublisher.MBeanJxmPublisher;

public class MainDev {

	private static final Logger logger = LoggerFactory.getLogger(Main.class);

	private static final Integer PORT = 9999;

	private static JmxRmiConnector connctor;

	private static MBeanJxmPublisher publisher;

	private static final String DEFAULT_INSTALLATION_PATH = "C:\\Program Files (x86)\\Dalet";

	private static final String DEFAULT_DATA_PATH = "C:\\ProgramData";

	private static final String DEFAULT_SHARE_NAME = "DaletPlus";

	private static DaletVersionDirectoryUtils myTool;

	public static void main(String[] args) throws Exception {
        // getContext(false) fetches the context tied to this class loader rather than the calling
        // thread's, and reconfigure() reloads that context's configuration source.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.reconfigure();
	}
}
