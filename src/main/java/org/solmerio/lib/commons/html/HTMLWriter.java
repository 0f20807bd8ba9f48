package org.solmerio.lib.commons.html;

import java.io.PrintWriter;

import org.solmerio.engine.commons.css.CSSMananger;

/**
 * Writes HTML. Elements are written with their attributes, given as alternating attributes and
 * values. Text and attribute values are escaped.
 */
public class HTMLWriter {

	/** The writer the HTML goes to. */
	private final PrintWriter writer;

	/** The CSS manager of the page. */
	private final CSSMananger cssManager;

	/** Constructor. */
	public HTMLWriter(PrintWriter writer, CSSMananger cssManager) {
		this.writer = writer;
		this.cssManager = cssManager;
	}

	/** Writes the HTML5 document type declaration. */
	public void addStdHeader() {
		writer.println("<!DOCTYPE html>");
	}

	/** Writes the opening tag of the element with the attributes (alternating attribute and value). */
	public void openElement(EHTMLElement element, Object... attributesAndValues) {
		writer.print("<" + element.getName());
		writeAttributes(attributesAndValues);
		writer.print(">");
	}

	/** Writes the closing tag of the element. */
	public void closeElement(EHTMLElement element) {
		writer.print("</" + element.getName() + ">");
	}

	/** Writes the element with the attributes and without content. */
	public void addClosedElement(EHTMLElement element, Object... attributesAndValues) {
		openElement(element, attributesAndValues);
		if (!element.isVoid()) {
			closeElement(element);
		}
		writer.println();
	}

	/** Writes the element with the attributes and the text as content. */
	public void addClosedTextElement(EHTMLElement element, String text, Object... attributesAndValues) {
		openElement(element, attributesAndValues);
		addText(text);
		closeElement(element);
		writer.println();
	}

	/** Writes a script element that loads the script at the URL. */
	public void addExternalJavaScript(String url) {
		openElement(EHTMLElement.SCRIPT, EHTMLAttribute.TYPE, "text/javascript", EHTMLAttribute.SRC, url);
		closeElement(EHTMLElement.SCRIPT);
		writer.println();
	}

	/** Writes the text, escaped. */
	public void addText(String text) {
		writer.print(escape(text));
	}

	/** Writes a line break. */
	public void addRawNewLine() {
		writer.println();
	}

	/** Flushes and closes the underlying writer. */
	public void close() {
		writer.flush();
		writer.close();
	}

	/** Writes the attributes, given as alternating attribute and value. */
	private void writeAttributes(Object[] attributesAndValues) {
		if (attributesAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("Attributes and values must come in pairs");
		}
		for (int i = 0; i < attributesAndValues.length; i += 2) {
			EHTMLAttribute attribute = (EHTMLAttribute) attributesAndValues[i];
			writer.print(" " + attribute.getName() + "=\"" + escape(String.valueOf(attributesAndValues[i + 1])) + "\"");
		}
	}

	/** Escapes the characters that have a meaning in HTML text and attribute values. */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
