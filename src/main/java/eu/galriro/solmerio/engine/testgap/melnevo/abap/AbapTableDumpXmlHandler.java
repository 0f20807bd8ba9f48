package eu.galriro.solmerio.engine.testgap.melnevo.abap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for XML dumps of SAP tables: each record is an element with the record tag whose child elements are
 * the fields (named like the constants of the field enum) with the values as text.
 * 
 * @param <E>
 *            the enum of the table's fields
 */
public class AbapTableDumpXmlHandler<E extends Enum<E>> extends DefaultHandler {

	/** The enum of the fields. */
	private final Class<E> fieldsClass;

	/** The name of the record elements. */
	private final String recordTag;

	/** The records read so far. */
	private final List<Map<E, String>> records = new ArrayList<>();

	/** The record being read, or <code>null</code> outside records. */
	private Map<E, String> currentRecord;

	/** The field being read, or <code>null</code>. */
	private E currentField;

	/** The text of the current field. */
	private final StringBuilder text = new StringBuilder();

	/** Constructor. */
	public AbapTableDumpXmlHandler(Class<E> fieldsClass, String recordTag) {
		this.fieldsClass = fieldsClass;
		this.recordTag = recordTag;
	}

	/** Starts records and fields. */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = localName == null || localName.isEmpty() ? qName : localName;
		if (name.equals(recordTag)) {
			currentRecord = new EnumMap<>(fieldsClass);
			return;
		}
		if (currentRecord != null) {
			currentField = findField(name);
			text.setLength(0);
		}
	}

	/** Returns the field with the name, or <code>null</code>. */
	private E findField(String name) {
		for (E field : fieldsClass.getEnumConstants()) {
			if (field.name().equals(name)) {
				return field;
			}
		}
		return null;
	}

	/** Collects the text of the current field. */
	@Override
	public void characters(char[] characters, int start, int length) {
		if (currentField != null) {
			text.append(characters, start, length);
		}
	}

	/** Ends fields and records. */
	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName == null || localName.isEmpty() ? qName : localName;
		if (name.equals(recordTag) && currentRecord != null) {
			records.add(currentRecord);
			currentRecord = null;
			currentField = null;
			return;
		}
		if (currentField != null && currentRecord != null) {
			currentRecord.put(currentField, text.toString().trim());
			currentField = null;
		}
	}

	/** Returns the records read. */
	public List<Map<E, String>> getRecords() {
		return records;
	}
}
