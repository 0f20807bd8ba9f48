package com.melnevo.ui.build.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base class for modules that provide their files as texts, created once on first request in
 * {@link #createJavaScriptFiles()}.
 */
public abstract class FileBasedJavaScriptModuleBase extends JavaScriptModuleBase {

	/** Prefix of the names of generated files. */
	public static final String GENERATED_FILE_PREFIX = "gen:";

	/** The files of this module, or <code>null</code> before they were created. */
	private List<JavaScriptFile> files;

	/** {@inheritDoc} */
	@Override
	public synchronized List<JavaScriptFile> obtainFiles() throws SolmeRioException {
		if (files == null) {
			files = new ArrayList<>();
			boolean created = false;
			try {
				createJavaScriptFiles();
				created = true;
			} finally {
				if (!created) {
					files = null;
				}
			}
		}
		return Collections.unmodifiableList(files);
	}

	/**
	 * Creates the files of this module via the add methods. Subclasses that override this must call the super
	 * implementation.
	 */
	protected void createJavaScriptFiles() throws SolmeRioException {
		// the base module contributes no files
	}

	/** Adds the given file. */
	protected void addJavaScriptFile(JavaScriptFile file) {
		files.add(file);
	}

	/** Adds a file with the given type, name and content. */
	protected void addJavaScriptFileFromText(EJavaScriptFileType type, String fileName, String content) {
		addJavaScriptFile(new JavaScriptFile(fileName, type, content));
	}

	/** Adds a Closure JavaScript file (one using goog.provide/goog.require) with the given name and content. */
	protected void addClosureJavaScript(String fileName, EJavaScriptFileType type, String content) {
		addJavaScriptFileFromText(type, fileName, content);
	}

	/** Adds generated code that belongs to the given Java class (the file is named after the class). */
	protected void addGeneratedJavaScript(Class<?> generatingClass, String content) {
		addClosureJavaScript(prefixGeneratedFilename(generatingClass.getName() + ".js"),
				EJavaScriptFileType.CODE_REQUIRED, content);
	}

	/** Creates a generated Closure file that provides the given namespace. */
	protected JavaScriptFile createJavaScriptFileForClosure(EJavaScriptFileType type, String namespace,
			String content) {
		return new JavaScriptFile(prefixGeneratedFilename(namespace + ".js"), type, content);
	}

	/** Returns the name of a generated file (marked by a prefix so that it cannot clash with source files). */
	protected static String prefixGeneratedFilename(String fileName) {
		return GENERATED_FILE_PREFIX + fileName;
	}
}
