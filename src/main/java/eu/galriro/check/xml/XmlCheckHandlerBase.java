package eu.galriro.check.xml;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class of the SAX handlers of {@link XmlCheckBase XML checks}. Findings created while parsing are placed on
 * the line the parser is at.
 */
public abstract class XmlCheckHandlerBase extends DefaultHandler {

	/** The locator of the parser. */
	private Locator locator;

	/** The findings created so far: message and 1-based line. */
	private final List<Pair<String, Integer>> findings = new ArrayList<>();

	/** Stores the locator of the parser. */
	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	/** Creates a finding on the line the parser is at. */
	protected void createFinding(String message) {
		int line = locator == null ? 1 : Math.max(1, locator.getLineNumber());
		findings.add(new Pair<>(message, line));
	}

	/** Returns the findings created so far: message and 1-based line. */
	/* package */ List<Pair<String, Integer>> getFindings() {
		return findings;
	}
}
