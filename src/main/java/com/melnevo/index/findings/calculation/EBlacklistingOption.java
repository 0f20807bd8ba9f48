package com.melnevo.index.findings.calculation;

/**
 * How blacklisted (tolerated or false positive) findings are treated when findings are listed.
 */
public enum EBlacklistingOption {

	/** Blacklisted findings are left out. */
	EXCLUDED,

	/** Blacklisted findings are listed together with all other findings. */
	INCLUDED,

	/** Only blacklisted findings are listed. */
	ONLY
}
