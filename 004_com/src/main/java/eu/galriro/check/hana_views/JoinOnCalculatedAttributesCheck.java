/*
 * Reports joins in a HANA view XML whose join attribute names a calculated attribute. preProcess
 * makes a first SAX pass over the whole text and stores the id of every element whose local name
 * is in HanaViewsCheckUtil.ELEMENTS_CALCULATED_ATTRIBUTE. The handler from getHandler then
 * inspects each joinAttribute element and looks its name up in that set. The set is the only state
 * the two share, so the handler depends on preProcess having run first.
 */
package eu.galriro.check.hana_views;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.xml.XmlCheckBase;
import eu.galriro.check.xml.XmlCheckHandlerBase;
import eu.galriro.check.xml.XmlElementAttributesCheckHandlerBase;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks for joins within a HANA view that are not defined on plain attributes.
 */
@Check(
		name = "Joins on calculated attributes",
		description = "Joins should not be done over calculated attributes.",
		groupName = "HANA View Performance",
		languages = { ELanguage.HANA_VIEW })
public class JoinOnCalculatedAttributesCheck extends XmlCheckBase {

	private Set<String> calculatedAttributes = null;

	@Override
	protected void preProcess() throws CheckException {
		// A new set on each call, so ids collected from one text do not carry over into the next.
		calculatedAttributes = new HashSet<>();
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(context.getTextContent()), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if (HanaViewsCheckUtil.ELEMENTS_CALCULATED_ATTRIBUTE.contains(localName)) {
						calculatedAttributes.add(attributes.getValue("id"));
					}
				}
			});
		} catch (SAXException | IOException e) {
			// Parse and read failures are rethrown as CheckException carrying the file's uniform
			// path.
			throw new CheckException("Unable to parse " + context.getUniformPath(), e);
		}
	}

	@Override
	public XmlCheckHandlerBase getHandler() {
		return new XmlElementAttributesCheckHandlerBase("joinAttribute") {
			@Override
			protected void checkAttributes(Attributes attributes) {
				String joinAttribute = attributes.getValue("name");
				// The lookup is an exact, case-sensitive string match against the collected ids.
				if (calculatedAttributes.contains(joinAttribute)) {
					createFinding("Join on calculated attribute '" + joinAttribute + "'.");
				}
			}
		};
	}

}
