package eu.galriro.check.xml;

import org.xml.sax.Attributes;

/**
 * Handler that checks the attributes of all XML elements with a given name.
 */
public abstract class XmlElementAttributesCheckHandlerBase extends XmlCheckHandlerBase {

	/** The (local) name of the elements whose attributes are checked. */
	private final String elementName;

	/** Constructor. */
	public XmlElementAttributesCheckHandlerBase(String elementName) {
		this.elementName = elementName;
	}

	/** Checks the attributes of elements with the name. */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = localName == null || localName.isEmpty() ? qName : localName;
		if (elementName.equals(name)) {
			checkAttributes(attributes);
		}
	}

	/** Checks the attributes of an element with the name. */
	protected abstract void checkAttributes(Attributes attributes);
}
