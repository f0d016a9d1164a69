// Stand-in for the maker's installer command result model (javas.DaletInstallerCmdResultXmlFormat); written for this build.
package javas;

import com.dalet.daletinstallation.tools.daletinstallercmdwrapper.exceptions.XMLparsingException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The XML document DaletInstallerCmd.exe prints:
 * <pre>
 * &lt;DaletInstallerCmdResult&gt;
 *   &lt;OpRes ErrorCode="0" VerbalDescription="Success"/&gt;
 *   &lt;HardwareKey Value="..."/&gt;                                   (-MachineKey)
 *   &lt;BinRep&gt;&lt;Files&gt;&lt;File FileName=".." FileRevision=".."/&gt;...&lt;/Files&gt;&lt;/BinRep&gt;   (-FileVersion)
 * &lt;/DaletInstallerCmdResult&gt;
 * </pre>
 * Other command-specific parts can be read from {@link #getRootElement()}.
 */
public class DaletInstallerCmdResultXmlFormat {

	public static final String ROOT_ELEMENT = "DaletInstallerCmdResult";

	private final Element root;
	private final OpRes opRes;
	private final HardwareKey hardwareKey;
	private final BinRep binRep;

	private DaletInstallerCmdResultXmlFormat(Element root, OpRes opRes, HardwareKey hardwareKey, BinRep binRep) {
		this.root = root;
		this.opRes = opRes;
		this.hardwareKey = hardwareKey;
		this.binRep = binRep;
	}

	/**
	 * Parses one result document; XMLparsingException when it is not well-formed or lacks the
	 * DaletInstallerCmdResult root or its OpRes.
	 */
	public static DaletInstallerCmdResultXmlFormat parse(String xml) throws XMLparsingException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			root = builder.parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new XMLparsingException("Could not parse installer command result: " + e.getMessage(), e);
		}
		if (!ROOT_ELEMENT.equals(root.getTagName())) {
			throw new XMLparsingException("Unexpected root element <" + root.getTagName() + "> in installer command result");
		}
		Element opResElement = child(root, "OpRes");
		if (opResElement == null) {
			throw new XMLparsingException("No OpRes in installer command result");
		}
		OpRes opRes = new OpRes(opResElement.getAttribute("ErrorCode"), opResElement.getAttribute("VerbalDescription"));
		Element keyElement = child(root, "HardwareKey");
		HardwareKey hardwareKey = keyElement == null ? null : new HardwareKey(keyElement.getAttribute("Value"));
		Element binRepElement = child(root, "BinRep");
		BinRep binRep = null;
		if (binRepElement != null) {
			Map<String, SingleFileVersionInformation> files = new LinkedHashMap<>();
			Element filesElement = child(binRepElement, "Files");
			if (filesElement != null) {
				NodeList nodes = filesElement.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node instanceof Element && "File".equals(node.getNodeName())) {
						Element file = (Element) node;
						String name = file.getAttribute("FileName");
						files.put(name, new SingleFileVersionInformation(name, file.getAttribute("FileRevision")));
					}
				}
			}
			binRep = new BinRep(files);
		}
		return new DaletInstallerCmdResultXmlFormat(root, opRes, hardwareKey, binRep);
	}

	private static Element child(Element parent, String name) {
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && name.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		return null;
	}

	public OpRes getOpRes() {
		return opRes;
	}

	/** The -MachineKey part, null when the result has none. */
	public HardwareKey getHardwareKey() {
		return hardwareKey;
	}

	/** The -FileVersion part, null when the result has none. */
	public BinRep getBinRep() {
		return binRep;
	}

	/** The whole DaletInstallerCmdResult element, for command-specific parts. */
	public Element getRootElement() {
		return root;
	}

	@Override
	public String toString() {
		return "DaletInstallerCmdResult[" + opRes + (hardwareKey != null ? ", " + hardwareKey : "")
				+ (binRep != null ? ", " + binRep : "") + "]";
	}

	/** Outcome of the command; ErrorCode "0" is success. */
	public static class OpRes {
		private final String errorCode;
		private final String verbalDescription;

		OpRes(String errorCode, String verbalDescription) {
			this.errorCode = errorCode;
			this.verbalDescription = verbalDescription;
		}

		public String getErrorCode() {
			return errorCode;
		}

		public String getVerbalDescription() {
			return verbalDescription;
		}

		@Override
		public String toString() {
			return "OpRes[" + errorCode + ", " + verbalDescription + "]";
		}
	}

	/** The machine's hardware key. */
	public static class HardwareKey {
		private final String value;

		HardwareKey(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "HardwareKey[" + value + "]";
		}
	}

	/** File revisions, keyed by file name. */
	public static class BinRep {
		private final Map<String, SingleFileVersionInformation> files;

		BinRep(Map<String, SingleFileVersionInformation> files) {
			this.files = Collections.unmodifiableMap(files);
		}

		public Map<String, SingleFileVersionInformation> getFiles() {
			return files;
		}

		@Override
		public String toString() {
			return "BinRep" + files.values();
		}
	}
}
