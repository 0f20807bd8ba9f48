package org.solmerio.engine.index.configuration.model;

/**
 * How prominently a configuration option is shown to users.
 */
public enum EConfigVisibility {

	/** Always shown. */
	DEFAULT,

	/** Shown in the advanced settings. */
	ADVANCED,

	/** Shown only to experts. */
	EXPERT
}
