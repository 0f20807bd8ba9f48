package eu.galriro.check.xml;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.solmerio.lib.commons.collections.Pair;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base class for checks on XML files: parses the file with the check's SAX handler and reports the findings the
 * handler created.
 */
public abstract class XmlCheckBase extends CheckImplementationBase {

	/** Parses the file with the handler and reports its findings. */
	@Override
	public void execute() throws CheckException {
		preProcess();
		XmlCheckHandlerBase handler = getHandler();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.newSAXParser().parse(new InputSource(new StringReader(context.getTextContent())), handler);
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new CheckException("Unable to parse " + context.getUniformPath(), e);
		}
		for (Pair<String, Integer> finding : handler.getFindings()) {
			createFinding(finding.getFirst(), finding.getSecond());
		}
	}

	/** Prepares the analysis of the file before it is parsed with the handler. */
	protected void preProcess() throws CheckException {
		// nothing to do by default
	}

	/** Returns a new handler for parsing the file. */
	public abstract XmlCheckHandlerBase getHandler();
}
