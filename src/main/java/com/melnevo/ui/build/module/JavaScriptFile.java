package com.melnevo.ui.build.module;

/** A JavaScript (or Closure template) source file provided by a JavaScript module. */
public class JavaScriptFile {

	/** The unique name of the file. */
	private final String name;

	/** The type of the file. */
	private final EJavaScriptFileType type;

	/** The content of the file. */
	private final String content;

	/** Constructor. */
	public JavaScriptFile(String name, EJavaScriptFileType type, String content) {
		this.name = name;
		this.type = type;
		this.content = content;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #type */
	public EJavaScriptFileType getType() {
		return type;
	}

	/** @see #content */
	public String getContent() {
		return content;
	}
}
