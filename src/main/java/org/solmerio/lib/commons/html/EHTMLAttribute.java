package org.solmerio.lib.commons.html;

import java.util.Locale;

/** HTML attributes. */
public enum EHTMLAttribute {

	/** The kind of a preloaded resource. */
	AS,

	/** A color. */
	COLOR,

	/** The value of a meta element. */
	CONTENT,

	/** The CORS setting. */
	CROSSORIGIN,

	/** The target of a link. */
	HREF,

	/** The header a meta element stands for. */
	HTTP_EQUIV,

	/** A name. */
	NAME,

	/** The relation of a link. */
	REL,

	/** The source of a script. */
	SRC,

	/** A (MIME) type. */
	TYPE;

	/** Returns the attribute name, e.g. "http-equiv". */
	public String getName() {
		return name().toLowerCase(Locale.ROOT).replace('_', '-');
	}
}
