package org.solmerio.lib.simulink.builder;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.lib.commons.collections.PairList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the bus objects of a Simulink data dictionary (SLDD). The dictionary is a ZIP archive with XML files; every
 * element of class "Simulink.Bus" is read as a bus whose "Simulink.BusElement" descendants are its signals.
 */
public class SimulinkDataDictionaryParser implements Closeable {

	/** The class attribute value of bus objects. */
	private static final String BUS_CLASS = "Simulink.Bus";

	/** The class attribute value of bus elements. */
	private static final String BUS_ELEMENT_CLASS = "Simulink.BusElement";

	/** The stream the dictionary is read from. */
	private final InputStream inputStream;

	/** The uniform path of the dictionary (for error messages). */
	private final String uniformPath;

	/** Constructor. */
	public SimulinkDataDictionaryParser(InputStream inputStream, String uniformPath) {
		this.inputStream = inputStream;
		this.uniformPath = uniformPath;
	}

	/** Parses the dictionary and returns the elements of each bus by bus name. */
	public PairList<String, List<SimulinkBusElement>> parse() throws IOException, SimulinkModelBuildingException {
		byte[] content = inputStream.readAllBytes();
		PairList<String, List<SimulinkBusElement>> result = new PairList<>();
		if (content.length > 1 && content[0] == 'P' && content[1] == 'K') {
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".xml")) {
						readBuses(parseXml(zip.readAllBytes()), result);
					}
				}
			}
		} else {
			readBuses(parseXml(content), result);
		}
		return result;
	}

	/** Parses XML content to its root element. */
	private Element parseXml(byte[] content) throws IOException, SimulinkModelBuildingException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(content)).getDocumentElement();
		} catch (ParserConfigurationException | SAXException e) {
			throw new SimulinkModelBuildingException("Invalid XML in " + uniformPath + ": " + e.getMessage(), e);
		}
	}

	/** Adds the buses found below the given element to the result. */
	private static void readBuses(Element element, PairList<String, List<SimulinkBusElement>> result) {
		if (BUS_CLASS.equals(element.getAttribute("Class"))) {
			String name = findName(element);
			if (name != null) {
				List<SimulinkBusElement> busElements = new ArrayList<>();
				collectBusElements(element, busElements);
				result.add(name, busElements);
			}
			return;
		}
		for (Element child : getChildElements(element)) {
			readBuses(child, result);
		}
	}

	/** Collects the bus elements below the given element. */
	private static void collectBusElements(Element element, List<SimulinkBusElement> busElements) {
		for (Element child : getChildElements(element)) {
			if (BUS_ELEMENT_CLASS.equals(child.getAttribute("Class"))) {
				busElements.add(new SimulinkBusElement(findName(child), getProperty(child, "DataType")));
			} else {
				collectBusElements(child, busElements);
			}
		}
	}

	/**
	 * Returns the name of an element: its "Name" attribute or property, or else that of the nearest ancestor which
	 * has one.
	 */
	private static String findName(Element element) {
		Node current = element;
		while (current instanceof Element) {
			Element currentElement = (Element) current;
			if (!currentElement.getAttribute("Name").isEmpty()) {
				return currentElement.getAttribute("Name");
			}
			String name = getProperty(currentElement, "Name");
			if (name != null) {
				return name;
			}
			current = current.getParentNode();
		}
		return null;
	}

	/** Returns the text of the child element "P" with the given "Name" attribute, or <code>null</code>. */
	private static String getProperty(Element element, String name) {
		for (Element child : getChildElements(element)) {
			if ("P".equals(child.getTagName()) && name.equals(child.getAttribute("Name"))) {
				return child.getTextContent().trim();
			}
		}
		return null;
	}

	/** Returns the child elements of an element. */
	private static List<Element> getChildElements(Element element) {
		List<Element> children = new ArrayList<>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				children.add((Element) nodes.item(i));
			}
		}
		return children;
	}

	/** Closes the input stream. */
	@Override
	public void close() throws IOException {
		inputStream.close();
	}
}
