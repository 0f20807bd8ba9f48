/*
 * Builds the finding catalogue for the Closure Compiler tool from the compiler's own diagnostic
 * registry. The constructor collects the diagnostic types of all registered DiagnosticGroups,
 * removes duplicates and sorts them by key. It then registers one JavaScript finding per type in
 * the "Closure Compiler" group. Each finding is named by the type's key, described by its message
 * pattern, and gets a default enablement derived from the type's level.
 */
package com.melnevo.index.configuration;

import com.google.javascript.jscomp.DiagnosticGroup;
import com.google.javascript.jscomp.DiagnosticGroups;
import com.google.javascript.jscomp.DiagnosticType;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Configuration for GoogleClosureCompiler.
 */
public class GoogleClosureCompilerConfiguration extends ToolConfigurationBase {

	/** Category name */
	public static final String CATEGORY_NAME = "Closure Compiler";

	/** Constructor */
	public GoogleClosureCompilerConfiguration() {
		super(EAnalysisTool.CLOSURE_COMPILER, CATEGORY_NAME, null);

		AnalysisGroupDescriptor analysisGroup = getGroup(CATEGORY_NAME);

		EnumSet<ELanguage> javascriptLanguage = EnumSet.of(ELanguage.JAVASCRIPT);
		// Sorting by key gives the same registration order on every run.
		for (DiagnosticType diagnosticType : getUniqueDiagnosticTypesSorted()) {

			// The key serves both as the finding name and as the identifier passed to
			// registerFinding.
			String diagnosticTypeName = diagnosticType.key;
			FindingDescriptor finding = new FindingDescriptor(diagnosticTypeName,
					EAnalysisTool.CLOSURE_COMPILER, javascriptLanguage, getFindingEnablement(diagnosticType),
					getDescription(diagnosticType));

			registerFinding(finding, analysisGroup, diagnosticTypeName);
		}
	}

	/**
	 * Returns the description for a given DiagnosticType
	 */
	private static String getDescription(DiagnosticType diagnosticType) {
		// toPattern returns the raw MessageFormat pattern, so placeholders such as {0} stay in the
		// description.
		return diagnosticType.format.toPattern();
	}

	/**
	 * Gets all registered DiagnosticGroups from an instance of GoogleClosureCompiler's DiagnosticGroups
	 */
	public static Collection<DiagnosticGroup> getDefaultClosureCompilerDiagnosticGroups() {
		// A new DiagnosticGroups instance is created on every call.
		return new DiagnosticGroups().getRegisteredGroups().values();
	}

	/**
	 * Gets all unique DiagnosticTypes from `getDefaultClosureCompilerDiagnosticGroups`, sorted by key (which is, incidentally, also the name)
	 */
	private static List<DiagnosticType> getUniqueDiagnosticTypesSorted() {
		// A type that belongs to several groups appears only once, because distinct removes the
		// repeats using DiagnosticType equality.
		return getDefaultClosureCompilerDiagnosticGroups().stream().
				flatMap(diagnosticGroup -> diagnosticGroup.getTypes().stream()).
				distinct().
				sorted(Comparator.comparing(x -> x.key)).
				collect(Collectors.toList());
	}

	/**
	 * Returns the default EFindingEnablement for a given DiagnosticType
	 */
	private static EFindingEnablement getFindingEnablement(DiagnosticType diagnosticType) {
		// An ERROR becomes RED, a WARNING becomes YELLOW, and OFF stays OFF.
		switch (diagnosticType.level) {
			case ERROR:
				return EFindingEnablement.RED;
			case WARNING:
				return EFindingEnablement.YELLOW;
			case OFF:
				return EFindingEnablement.OFF;
		}
		// Any other level reaches this assertion failure.
		CCSMAssert.fail("Unknown diagnostic type: " + diagnosticType.level);
		return null;
	}
}
