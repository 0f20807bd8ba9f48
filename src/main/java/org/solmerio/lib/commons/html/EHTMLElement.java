package org.solmerio.lib.commons.html;

import java.util.Locale;

/** HTML elements. */
public enum EHTMLElement {

	/** The document root. */
	HTML,

	/** The document head. */
	HEAD,

	/** The document body. */
	BODY,

	/** The document title. */
	TITLE,

	/** Meta data. */
	META(true),

	/** A link to another resource. */
	LINK(true),

	/** A script. */
	SCRIPT,

	/** Content shown without scripting. */
	NOSCRIPT;

	/** Whether the element has no content and no closing tag in HTML. */
	private final boolean isVoid;

	/** Constructor for elements with content. */
	EHTMLElement() {
		this(false);
	}

	/** Constructor. */
	EHTMLElement(boolean isVoid) {
		this.isVoid = isVoid;
	}

	/** Returns the tag name, e.g. "head". */
	public String getName() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** Returns whether the element has no content and no closing tag in HTML. */
	public boolean isVoid() {
		return isVoid;
	}
}
