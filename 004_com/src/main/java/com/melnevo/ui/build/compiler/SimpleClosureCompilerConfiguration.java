/*
 * Sets up Closure Compiler options for simple-optimization builds. initCustomCompilerOptions reads
 * ECMAScript 2017 sources, writes ECMAScript 5 output, and turns on symbol, type, suspicious-code
 * and determinism checks. It then assigns a check level to each diagnostic group through the
 * inherited setCheckLevelForAll. Subclasses can choose another compilation level through the
 * protected constructor, and can change the level of the warning groups by overriding
 * getWarningGroupsLevel.
 */
package com.melnevo.ui.build.compiler;

import com.google.javascript.jscomp.CheckLevel;
import com.google.javascript.jscomp.ClosureCodingConvention;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.DiagnosticGroup;
import com.google.javascript.jscomp.DiagnosticGroups;
import com.google.javascript.jscomp.DiagnosticType;
import com.google.javascript.jscomp.ImplicitNullabilityCheck;
import com.google.javascript.jscomp.TypeCheck;
import com.google.javascript.jscomp.lint.CheckJSDocStyle;
import com.google.javascript.jscomp.lint.CheckNullabilityModifiers;
import com.google.javascript.jscomp.lint.CheckNullableReturn;
import com.google.javascript.jscomp.lint.CheckRequiresAndProvidesSorted;
import com.melnevo.index.configuration.GoogleClosureCompilerConfiguration;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Compile with simple optimizations. */
public class SimpleClosureCompilerConfiguration extends ClosureCompilerConfigurationBase {

	/**
	 * Unknown-type reports and unsorted require/provide diagnostics are always set to OFF,
	 * whatever level a subclass picks for the warning groups.
	 */
	private static final List<DiagnosticGroup> OFF_GROUPS = Arrays.asList(DiagnosticGroups.REPORT_UNKNOWN_TYPES,
			new DiagnosticGroup(CheckRequiresAndProvidesSorted.REQUIRES_NOT_SORTED,
					CheckRequiresAndProvidesSorted.PROVIDES_NOT_SORTED));

	/**
	 * Deprecation, const-property, JSDoc-style and nullability diagnostics. The last entry is
	 * built from a type created disabled, with the JSC_POSSIBLE_INEXISTENT_PROPERTY key, so it can
	 * still be given a level here. All of these take the level from getWarningGroupsLevel.
	 */
	private static final List<DiagnosticGroup> WARNING_GROUPS = Arrays.asList(DiagnosticGroups.DEPRECATED,
			DiagnosticGroups.MISSING_CONST_PROPERTY, DiagnosticGroups.STRICT_PRIMITIVE_OPERATORS,
			DiagnosticGroups.JSDOC_MISSING_TYPE,
			new DiagnosticGroup(CheckJSDocStyle.MISSING_RETURN_JSDOC,
					CheckJSDocStyle.OPTIONAL_PARAM_NOT_MARKED_OPTIONAL, CheckJSDocStyle.MISSING_PARAMETER_JSDOC,
					CheckNullabilityModifiers.MISSING_NULLABILITY_MODIFIER_JSDOC,
					CheckNullabilityModifiers.REDUNDANT_NULLABILITY_MODIFIER_JSDOC,
					CheckNullableReturn.NULLABLE_RETURN_WITH_NAME, ImplicitNullabilityCheck.IMPLICITLY_NULLABLE_JSDOC,
					TypeCheck.STRICT_INEXISTENT_PROPERTY),
			DiagnosticGroup.forType(DiagnosticType.disabled("JSC_POSSIBLE_INEXISTENT_PROPERTY",
					"Property {0} never defined on {1}")));

	/**
	 * Constructor.
	 *
	 * @param instrumentForCoverage if instrumentation for coverage tracking shall be performed.
	 * @param reportFolder          the report folder used for compilation.
	 */
	public SimpleClosureCompilerConfiguration(boolean instrumentForCoverage, File reportFolder) {
		super(instrumentForCoverage, reportFolder, CompilationLevel.SIMPLE_OPTIMIZATIONS);
	}

	/**
	 * Subclass constructor allowing to specify a different compilation level.
	 */
	protected SimpleClosureCompilerConfiguration(boolean instrumentForCoverage, File reportFolder,
			CompilationLevel compilationLevel) {
		super(instrumentForCoverage, reportFolder, compilationLevel);
	}

	/** {@inheritDoc} */
	@Override
	protected void initCustomCompilerOptions(CompilerOptions compilerOptions) {
		compilerOptions.setLanguageIn(CompilerOptions.LanguageMode.ECMASCRIPT_2017);
		compilerOptions.setLanguageOut(CompilerOptions.LanguageMode.ECMASCRIPT5);

		compilerOptions.setPrettyPrint(false);

		compilerOptions.setCodingConvention(new ClosureCodingConvention());

		compilerOptions.setCheckSymbols(true);
		compilerOptions.setCheckTypes(true);
		compilerOptions.setCheckSuspiciousCode(true);
		compilerOptions.setCheckDeterminism(true);

		compilerOptions.setCheckGlobalNamesLevel(CheckLevel.ERROR);
		compilerOptions.setCheckGlobalThisLevel(CheckLevel.ERROR);

		compilerOptions.setRewritePolyfills(true);

		// Closure assert calls are kept in the compiled output rather than removed.
		compilerOptions.setRemoveClosureAsserts(false);

		compilerOptions.setAllowMethodCallDecomposing(true);

		// Group levels are set after the general check flags above.
		setDiagnosticGroupCheckLevels();
	}

	/**
	 * Returns the check level applied to the warning groups. Off by default; subclasses may override this.
	 */
	protected CheckLevel getWarningGroupsLevel() {
		// With OFF, the warning groups are silent in this configuration. A subclass can return
		// WARNING or ERROR to report them.
		return CheckLevel.OFF;
	}

	private void setDiagnosticGroupCheckLevels() {
		// The calls run in a fixed order: the project's default groups become errors, then the
		// warning groups get their chosen level, then the off groups are disabled.
		setCheckLevelForAll(GoogleClosureCompilerConfiguration.getDefaultClosureCompilerDiagnosticGroups(),
				CheckLevel.ERROR);
		setCheckLevelForAll(WARNING_GROUPS, getWarningGroupsLevel());
		setCheckLevelForAll(OFF_GROUPS, CheckLevel.OFF);
	}
}
