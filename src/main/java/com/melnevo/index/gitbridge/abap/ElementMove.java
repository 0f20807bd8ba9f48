package com.melnevo.index.gitbridge.abap;

import org.solmerio.engine.abap.UniqueAbapElementName;

/** The move of an ABAP object from one package path to another. */
public class ElementMove {

	/** The moved object. */
	private final UniqueAbapElementName element;

	/** The package path the object was in. */
	private final String sourcePath;

	/** The package path the object is in now. */
	private final String targetPath;

	/** Constructor. */
	public ElementMove(UniqueAbapElementName element, String sourcePath, String targetPath) {
		this.element = element;
		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
	}

	/** Returns the moved object. */
	public UniqueAbapElementName getElement() {
		return element;
	}

	/** Returns the package path the object was in. */
	public String getSourcePath() {
		return sourcePath;
	}

	/** Returns the package path the object is in now. */
	public String getTargetPath() {
		return targetPath;
	}
}
