package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

/** Knows the languages for which def-use heuristics for dataflow analyses exist. */
public final class DataFlowHeuristicFactory {

	/** The languages with dataflow heuristics. */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS,
			ELanguage.CPP, ELanguage.ABAP);

	/** Not instantiable. */
	private DataFlowHeuristicFactory() {
		// utility class
	}

	/** Returns whether dataflow heuristics (and thus dataflow analyses) exist for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return language != null && SUPPORTED_LANGUAGES.contains(language);
	}
}
