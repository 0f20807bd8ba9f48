package org.solmerio.engine.index.configuration.model;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The analysis tools whose results can be part of an analysis profile.
 */
public enum EAnalysisTool {

	/** The built-in analyses. */
	MELNEVO("Melnevo"),

	/** Findings of tools without a dedicated integration, with user defined descriptions. */
	CUSTOM("Custom Findings"),

	/** Metrics uploaded from tools without a dedicated integration. */
	CUSTOM_METRICS("Custom Metrics"),

	/** Google Closure Compiler. */
	CLOSURE_COMPILER("Closure Compiler"),

	/** ESLint. */
	ESLINT("ESLint"),

	/** TSLint. */
	TSLINT("TSLint"),

	/** PC-lint. */
	PC_LINT("PC-lint");

	/**
	 * The tools whose finding descriptions and groups are kept as custom external finding
	 * definitions.
	 */
	public static final Set<EAnalysisTool> CUSTOM_FINDINGS_TOOLS = Collections
			.unmodifiableSet(EnumSet.of(CUSTOM, PC_LINT));

	/** The name shown to users. */
	private final String name;

	/** Constructor. */
	EAnalysisTool(String name) {
		this.name = name;
	}

	/** Returns the name shown to users. */
	public String getName() {
		return name;
	}
}
