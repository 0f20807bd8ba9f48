package org.solmerio.engine.commons.architecture;

/** The stereotype of a component of an architecture, which changes how its policies are checked. */
public enum EStereotype {

	/** An ordinary component without stereotype. */
	NONE;
}
