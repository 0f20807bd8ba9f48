package com.melnevo.ui.export;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/** Writes an {@link ExportedJavaScriptClass} as Closure JavaScript type definition. */
public class ExportedJavaScriptClassWriter {

	/** The target of the output. */
	private final Writer writer;

	/** The class to write. */
	private final ExportedJavaScriptClass exportedClass;

	/** Constructor. */
	public ExportedJavaScriptClassWriter(Writer writer, ExportedJavaScriptClass exportedClass) {
		this.writer = writer;
		this.exportedClass = exportedClass;
	}

	/**
	 * Writes the type definition: a record class that provides the qualified name and declares every property with
	 * its type.
	 */
	public void write() throws IOException {
		String name = exportedClass.getQualifiedName();
		writer.write("/** Generated from " + exportedClass.getJavaClass().getName() + " - do not modify. */\n");
		writer.write("goog.provide('" + name + "');\n\n");
		writer.write("/** @record */\n");
		writer.write(name + " = class {\n");
		writer.write("\tconstructor() {\n");
		for (Map.Entry<String, String> property : exportedClass.getProperties().entrySet()) {
			writer.write("\t\t/** @type {" + property.getValue() + "} */\n");
			writer.write("\t\tthis." + property.getKey() + ";\n");
		}
		writer.write("\t}\n");
		writer.write("};\n");
	}
}
