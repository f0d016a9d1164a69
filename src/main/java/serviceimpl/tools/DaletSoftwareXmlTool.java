package serviceimpl.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes a version's DaletSoftware.xml, shaped root &gt; listType &gt;
 * ProcessType[name, deployment_mode]. The parsed document is kept whole, so a round trip keeps
 * whatever else the file holds (other attributes, children, comments).
 */
public class DaletSoftwareXmlTool
{

    private static final Logger logger = LoggerFactory.getLogger(DaletSoftwareXmlTool.class);

    static final String ROOT = "DaletTypes";
    static final String LIST_TYPE = "listType";
    static final String PROCESS_TYPE = "ProcessType";
    static final String NAME = "name";
    static final String DEPLOYMENT_MODE = "deployment_mode";

    public DaletSoftwareXmlTool()
    {
    }

    /**
     * An empty file (as made by VersionConfigurationTools) reads as a document without process
     * types; a missing listType is added.
     *
     * @throws IOException when the file cannot be read or is not well-formed XML
     */
    public DaletTypes parseDaletSoftwareXml(File file) throws IOException
    {
        Document document;
        if (file.isFile() && file.length() == 0) {
            logger.debug("{} is empty, read as a document without process types", file.getAbsolutePath());
            document = new Document(new Element(ROOT));
        } else {
            try {
                document = new SAXBuilder().build(file);
            } catch (JDOMException e) {
                throw new IOException("Could not parse " + file.getAbsolutePath() + ": " + e.getMessage(), e);
            }
        }
        return new DaletTypes(document);
    }

    /**
     * Writes the document back, the process types in the order of the list.
     */
    public void sirializeDaletSoftwareXmlFile(DaletTypes daletTypes, File file) throws IOException
    {
        daletTypes.getListType().syncElements();
        XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
        try (OutputStream out = new FileOutputStream(file)) {
            outputter.output(daletTypes.document, out);
        }
        logger.debug("{} written", file.getAbsolutePath());
    }

    /**
     * The whole file.
     */
    public static class DaletTypes
    {

        private final Document document;
        private final ListType listType;

        DaletTypes(Document document)
        {
            this.document = document;
            Element root = document.getRootElement();
            Element listElement = root.getChild(LIST_TYPE);
            if (listElement == null) {
                listElement = new Element(LIST_TYPE);
                root.addContent(listElement);
            }
            this.listType = new ListType(listElement);
        }

        public ListType getListType()
        {
            return listType;
        }
    }

    /**
     * The listType element. Its process types form a live list: adding or removing there changes
     * the file on the next write. Process types of another document may be added; they are
     * copied in.
     */
    public static class ListType
    {

        private final Element element;
        private final List<ProcessType> processTypes = new ArrayList<>();

        ListType(Element element)
        {
            this.element = element;
            for (Object child : element.getChildren()) {
                Element childElement = (Element) child;
                if (childElement.getName().equalsIgnoreCase(PROCESS_TYPE)) {
                    processTypes.add(new ProcessType(childElement));
                }
            }
        }

        public List<ProcessType> getProcessTypes()
        {
            return processTypes;
        }

        /**
         * Puts the list's process types in place of the element's ones, where the first of them
         * stood (at the end when there was none), each behind the indentation the first one had.
         */
        void syncElements()
        {
            List<Element> oldElements = new ArrayList<>();
            for (Object child : element.getChildren()) {
                Element childElement = (Element) child;
                if (childElement.getName().equalsIgnoreCase(PROCESS_TYPE)) {
                    oldElements.add(childElement);
                }
            }
            String indent = oldElements.isEmpty() ? null : whitespaceBefore(oldElements.get(0));
            for (Element oldElement : oldElements) {
                if (whitespaceBefore(oldElement) != null) {
                    element.removeContent(element.indexOf(oldElement) - 1);
                }
            }
            int index = oldElements.isEmpty() ? element.getContentSize() : element.indexOf(oldElements.get(0));
            for (Element oldElement : oldElements) {
                element.removeContent(oldElement);
            }
            for (ProcessType processType : processTypes) {
                Element processElement = processType.element;
                if (processElement.getParent() != null) {
                    // Still held by the document it was read from.
                    processElement = (Element) processElement.clone();
                }
                if (indent != null) {
                    element.addContent(index++, new Text(indent));
                }
                element.addContent(index++, processElement);
            }
        }

        /**
         * The whitespace-only text right before the child, or null.
         */
        private String whitespaceBefore(Element child)
        {
            int index = element.indexOf(child);
            if (index > 0 && element.getContent(index - 1) instanceof Text) {
                String text = ((Text) element.getContent(index - 1)).getText();
                if (text.trim().isEmpty()) {
                    return text;
                }
            }
            return null;
        }
    }

    /**
     * A ProcessType element: a named application server and its deployment mode.
     */
    public static class ProcessType
    {

        private final Element element;

        ProcessType(Element element)
        {
            this.element = element;
        }

        public String getName()
        {
            return element.getAttributeValue(NAME);
        }

        /**
         * "1" deployed, "0" not; null when the attribute is absent.
         */
        public String getDeploymentMode()
        {
            return element.getAttributeValue(DEPLOYMENT_MODE);
        }

        public void setDeploymentMode(String deploymentMode)
        {
            element.setAttribute(DEPLOYMENT_MODE, deploymentMode);
        }

        @Override
        public String toString()
        {
            return getName() + "[" + DEPLOYMENT_MODE + "=" + getDeploymentMode() + "]";
        }
    }
}
