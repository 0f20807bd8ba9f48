package org.solmerio.engine.abap;

/**
 * The parts of the uniform path of an ABAP element, e.g. for <code>.../FUGR/ZGROUP/LZGROUPTOP.abap</code> the type
 * FUGR, the object (function group) ZGROUP and the element (include) LZGROUPTOP.
 */
public class ParsedAbapElementPath {

	/** The type of the object the element belongs to. */
	private final EAbapObjectType objectType;

	/** The name of the object (class, function group, ...) the element belongs to. */
	private final String objectName;

	/** The name of the element itself (e.g. an include). */
	private final String elementName;

	/** Constructor. */
	public ParsedAbapElementPath(EAbapObjectType objectType, String objectName, String elementName) {
		this.objectType = objectType;
		this.objectName = objectName;
		this.elementName = elementName;
	}

	/** @see #objectType */
	public EAbapObjectType getObjectType() {
		return objectType;
	}

	/** @see #elementName */
	public String getElementName() {
		return elementName;
	}

	/** Returns the name of the function group, if the element belongs to one (otherwise the object name). */
	public String getFunctionGroup() {
		return objectName;
	}

	/** Returns the name of the class, if the element belongs to one (otherwise the object name). */
	public String getClassName() {
		return objectName;
	}
}
