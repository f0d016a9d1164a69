// Stand-in for the maker's JDOM document builder (com.dalet.dtk.runtime.parser.StAXBuilder); written for this build.
package com.dalet.dtk.runtime.parser;

import java.io.File;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Builds JDOM documents from XML files with the JDK's parser. External DTDs are not fetched.
 */
public class StAXBuilder {

	private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

	public Document build(File file) throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature(LOAD_EXTERNAL_DTD, false);
		return builder.build(file);
	}
}
