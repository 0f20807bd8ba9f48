package com.melnevo.index.findings.tslint;

import java.io.IOException;
import java.io.StringReader;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the report that TSLint writes in checkstyle format: a <code>file</code> element per linted file with an
 * <code>error</code> element per finding, whose <code>source</code> names the rule (e.g.
 * <code>failure.tslint.no-console</code>). Each finding is reported at its line, in the group of its rule.
 */
public class TSLintReportReader {

	/** The category of the findings. */
	public static final String FINDING_CATEGORY = "TSLint";

	/** The prefix of the rule names in the <code>source</code> attribute. */
	private static final String SOURCE_PREFIX = "failure.tslint.";

	/** Resolves the file names of the report to uniform paths. */
	private final PathLookupIndex pathLookupIndex;

	/** Logs files of the report that are not known. */
	private final ILogger logger;

	/** Constructor. */
	public TSLintReportReader(PathLookupIndex pathLookupIndex, ILogger logger) {
		this.pathLookupIndex = pathLookupIndex;
		this.logger = logger;
	}

	/** Parses the report into findings by uniform path; findings in files not found in the project are skipped. */
	public ListMap<String, IndexFinding> parseReport(String reportContent) throws SolmeRioException {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			NodeList files = factory.newDocumentBuilder().parse(new InputSource(new StringReader(reportContent)))
					.getElementsByTagName("file");
			for (int i = 0; i < files.getLength(); i++) {
				Element file = (Element) files.item(i);
				Optional<String> uniformPath = pathLookupIndex.lookupBestMatchForPath(file.getAttribute("name"));
				if (uniformPath.isEmpty()) {
					logger.warn("Skipping findings of unknown file " + file.getAttribute("name"));
					continue;
				}
				NodeList errors = file.getElementsByTagName("error");
				for (int j = 0; j < errors.getLength(); j++) {
					findings.add(uniformPath.get(), createFinding(uniformPath.get(), (Element) errors.item(j)));
				}
			}
		} catch (ParserConfigurationException | SAXException | IOException | NumberFormatException e) {
			throw new SolmeRioException("Cannot read TSLint report: " + e.getMessage(), e);
		}
		return findings;
	}

	/** Creates the finding of an <code>error</code> element. */
	private static IndexFinding createFinding(String uniformPath, Element error) {
		String rule = error.getAttribute("source");
		if (rule.startsWith(SOURCE_PREFIX)) {
			rule = rule.substring(SOURCE_PREFIX.length());
		}
		int line = Integer.parseInt(error.getAttribute("line"));
		return new IndexFinding(rule, FINDING_CATEGORY, error.getAttribute("message"),
				new TextRegionLocation(uniformPath, uniformPath, -1, -1, line, line));
	}
}
