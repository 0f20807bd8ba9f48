package org.solmerio.engine.index.configuration.model;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The analysis tools whose results can be part of an analysis profile.
 */
public enum EAnalysisTool {

	/** The built-in analyses. */
	MELNEVO("Melnevo", true),

	/** Findings of tools without a dedicated integration, with user defined descriptions. */
	CUSTOM("Custom Findings", false),

	/** Metrics uploaded from tools without a dedicated integration. */
	CUSTOM_METRICS("Custom Metrics", false),

	/** Google Closure Compiler. */
	CLOSURE_COMPILER("Closure Compiler", true),

	/** ESLint. */
	ESLINT("ESLint", false),

	/** TSLint. */
	TSLINT("TSLint", false),

	/** PC-lint. */
	PC_LINT("PC-lint", false);

	/**
	 * The tools whose finding descriptions and groups are kept as custom external finding
	 * definitions.
	 */
	public static final Set<EAnalysisTool> CUSTOM_FINDINGS_TOOLS = Collections
			.unmodifiableSet(EnumSet.of(CUSTOM, PC_LINT));

	/** The name shown to users. */
	private final String name;

	/** Whether the tool is run by the instance itself (rather than its results being uploaded). */
	private final boolean internal;

	/** Constructor. */
	EAnalysisTool(String name, boolean internal) {
		this.name = name;
		this.internal = internal;
	}

	/** Returns whether the tool is run by the instance itself (rather than its results being uploaded). */
	public boolean isInternal() {
		return internal;
	}

	/** Returns the name shown to users. */
	public String getName() {
		return name;
	}
}
