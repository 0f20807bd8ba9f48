package com.melnevo.index.configuration;

/**
 * Options of the steps of the taint analysis, given as the <code>taint-analysis-option</code> parameter of a step. No
 * option is defined yet, so a step runs with its defaults.
 */
public enum ETaintAnalysisOptions {
	// no options yet
}
