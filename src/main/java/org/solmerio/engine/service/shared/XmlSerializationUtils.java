package org.solmerio.engine.service.shared;

import java.io.IOException;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * Serializes objects to XML and back, e.g. for the XML format of services and
 * their clients.
 */
public class XmlSerializationUtils {

	/** Creates an XStream instance that only (de)serializes types of this code base and the JDK basics. */
	private static XStream createXStream() {
		XStream xStream = new XStream(new DomDriver());
		xStream.allowTypesByWildcard(new String[] { "org.solmerio.**", "com.melnevo.**", "eu.galriro.**" });
		xStream.ignoreUnknownElements();
		xStream.autodetectAnnotations(true);
		return xStream;
	}

	/** Serializes the given object to XML. */
	public static String serializeToXML(Object object) {
		return createXStream().toXML(object);
	}

	/**
	 * Deserializes an object of the given class from XML.
	 * 
	 * @throws IOException
	 *             if the XML is malformed or does not describe an instance of the
	 *             class.
	 */
	public static <T> T deserializeFromXML(String xml, Class<T> resultClass) throws IOException {
		XStream xStream = createXStream();
		xStream.processAnnotations(resultClass);
		try {
			Object result = xStream.fromXML(xml);
			if (result != null && !resultClass.isInstance(result)) {
				throw new IOException("XML describes a " + result.getClass().getName() + " instead of a "
						+ resultClass.getName());
			}
			return resultClass.cast(result);
		} catch (XStreamException e) {
			throw new IOException("Could not deserialize XML: " + e.getMessage(), e);
		}
	}
}
