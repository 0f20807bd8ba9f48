package com.melnevo.ui.export;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A Java class as exported to JavaScript: its name and its properties with their Closure types. */
public class ExportedJavaScriptClass {

	/** The JavaScript namespace of exported classes. */
	public static final String NAMESPACE = "ts.data";

	/** The name of the class (without namespace). */
	private final String className;

	/** The Java class that is exported. */
	private final Class<?> javaClass;

	/** The properties: name to Closure type expression, in declaration order. */
	private final Map<String, String> properties;

	/** Constructor. */
	public ExportedJavaScriptClass(String className, Class<?> javaClass, Map<String, String> properties) {
		this.className = className;
		this.javaClass = javaClass;
		this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
	}

	/** @see #className */
	public String getClassName() {
		return className;
	}

	/** Returns the fully qualified JavaScript name of the class. */
	public String getQualifiedName() {
		return NAMESPACE + "." + className;
	}

	/** @see #javaClass */
	public Class<?> getJavaClass() {
		return javaClass;
	}

	/** @see #properties */
	public Map<String, String> getProperties() {
		return properties;
	}
}
