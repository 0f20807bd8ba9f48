package org.solmerio.engine.commons.css;

/** The shared manager of the CSS of generated HTML pages. */
public class CSSMananger {

	/** The shared instance. */
	private static final CSSMananger INSTANCE = new CSSMananger();

	/** Constructor. */
	private CSSMananger() {
		// singleton
	}

	/** Returns the shared instance. */
	public static CSSMananger getInstance() {
		return INSTANCE;
	}
}
