package eu.galriro.check.framework.core;

/**
 * The default enablement of the findings of a check: off, or reported as yellow or red findings.
 */
public enum EFindingEnablement {

	/** Findings are reported as red (critical) findings. */
	RED,

	/** Findings are reported as yellow findings. */
	YELLOW,

	/** The check is off by default. */
	OFF
}
