/*
 * Picks the language-specific helpers used in dependency analysis: type extractors, dependency
 * extractors, variable-write strategies and file dependency filtering strategies, each chosen by a
 * switch or set lookup on the language enum. Languages without a dedicated helper get a fallback
 * (a fake or empty extractor, the shared no-op strategy or the default filtering strategy), so
 * callers never receive null. The project module analyzers live in one static unmodifiable set
 * that is built once at class load and shared by all callers. isProjectModule runs a single path
 * through every analyzer in that set. No other state is kept, so the methods can be called in any
 * order.
 */
package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.dependencies.abap.AbapDependencyExtractor;
import org.solmerio.engine.index.dependencies.abap.AbapTypeExtractor;
import org.solmerio.engine.index.dependencies.cpp.CppDependencyExtractor;
import org.solmerio.engine.index.dependencies.cpp.CppTypeExtractor;
import org.solmerio.engine.index.dependencies.cs.CsDependencyExtractor;
import org.solmerio.engine.index.dependencies.cs.CsTypeExtractor;
import org.solmerio.engine.index.dependencies.cs.VisualStudioProjectModuleAnalyzer;
import org.solmerio.engine.index.dependencies.hana_view.HanaViewDependencyExtractor;
import org.solmerio.engine.index.dependencies.hana_view.HanaViewTypeExtractor;
import org.solmerio.engine.index.dependencies.iec.StructuredTextDependencyExtractor;
import org.solmerio.engine.index.dependencies.iec.StructuredTextTypeExtractor;
import org.solmerio.engine.index.dependencies.iec.StructuredTextVariableWriteDependencyStrategy;
import org.solmerio.engine.index.dependencies.java.JavaDependencyExtractor;
import org.solmerio.engine.index.dependencies.java.JavaTypeExtractor;
import org.solmerio.engine.index.dependencies.javascript.JavascriptDependencyExtractor;
import org.solmerio.engine.index.dependencies.javascript.JavascriptTypeExtractor;
import org.solmerio.engine.index.dependencies.kotlin.KotlinTypeExtractor;
import org.solmerio.engine.index.dependencies.matlab.MatlabDependencyExtractor;
import org.solmerio.engine.index.dependencies.matlab.MatlabTypeExtractor;
import org.solmerio.engine.index.dependencies.php.PhpDependencyExtractor;
import org.solmerio.engine.index.dependencies.php.PhpTypeExtractor;
import org.solmerio.engine.index.dependencies.python.PythonDependencyExtractor;
import org.solmerio.engine.index.dependencies.python.PythonTypeExtractor;
import org.solmerio.engine.index.dependencies.simulink.SimulinkDependencyExtractor;
import org.solmerio.engine.index.dependencies.simulink.SimulinkTypeExtractor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** Factory class for language specific extractors and strategies. */
public class DependencyAnalysisFactory {

	/**
	 * Languages for which {@link NearestNeighborFileDependencyFilteringStrategy}
	 * is used to handle type dependencies. For all other languages
	 * {@link DefaultFileDependencyFilteringStrategy} is used.
	 */
	private static final EnumSet<ELanguage> NEAREST_NEIGHBOR_FILTERING_STRATEGY_LANGUAGES = EnumSet.of(ELanguage.CPP,
			ELanguage.JAVA);

	/** All available project module analyzers. */
	private static final UnmodifiableSet<IProjectModuleAnalyzer> PROJECT_MODULE_ANALYZERS = CollectionUtils
			.asUnmodifiableHashSet(new VisualStudioProjectModuleAnalyzer());

	/**
	 * Private so that the class is used only through its static members.
	 */
	private DependencyAnalysisFactory() {
		// not meant to be instantiated
	}

	/** Creates the appropriate {@link ITypeExtractor} for the given language. */
	public static ITypeExtractor createTypeExtractor(ELanguage language) {
		// A switch on a null enum throws NullPointerException, so the language must not be null
		// here.
		switch (language) {
		case JAVA:
			return new JavaTypeExtractor();
		case CS:
			return new CsTypeExtractor();
		case ABAP:
			return new AbapTypeExtractor();
		case CPP:
			return new CppTypeExtractor();
		case JAVASCRIPT:
			return new JavascriptTypeExtractor();
		case MATLAB:
			return new MatlabTypeExtractor();
		case PHP:
			return new PhpTypeExtractor();
		case HANA_VIEW:
			return new HanaViewTypeExtractor();
		case IEC61131:
			return new StructuredTextTypeExtractor();
		case PYTHON:
			return new PythonTypeExtractor();
		case KOTLIN:
			return new KotlinTypeExtractor();
		case SIMULINK:
			return new SimulinkTypeExtractor();
		// Any language not listed above, for example one added to the enum later, gets a
		// FakeTypeExtractor instead of null.
		default:
			return new FakeTypeExtractor();
		}
	}

	/** Creates the appropriate {@link IDependencyExtractor} for the given language. */
	public static IDependencyExtractor createDependencyExtractor(ELanguage language) {
		switch (language) {
		case JAVA:
			return new JavaDependencyExtractor();
		case CS:
			return new CsDependencyExtractor();
		case ABAP:
			return new AbapDependencyExtractor();
		case CPP:
			return new CppDependencyExtractor();
		case JAVASCRIPT:
			return new JavascriptDependencyExtractor();
		case MATLAB:
			return new MatlabDependencyExtractor();
		case PHP:
			return new PhpDependencyExtractor();
		case HANA_VIEW:
			return new HanaViewDependencyExtractor();
		case IEC61131:
			return new StructuredTextDependencyExtractor();
		case PYTHON:
			return new PythonDependencyExtractor();
		// KOTLIN has a type extractor above but no case here, so it falls through to the default
		// branch.
		case SIMULINK:
			return new SimulinkDependencyExtractor();
		// Unlisted languages get an empty extractor, so callers can always ask for dependencies
		// without a null check.
		default:
			return new EmptyDependencyExtractor();
		}
	}

	/**
	 * Creates the appropriate {@link IVariableWriteDependencyStrategy} for the given
	 * language.
	 */
	public static IVariableWriteDependencyStrategy createVariableWriteDependencyStrategy(
			ELanguage language) {
		
		switch (language) {
		case IEC61131:
			// IEC61131 is the only language with a real variable-write strategy.
			return new StructuredTextVariableWriteDependencyStrategy();
		default:
			// Every other language receives the same shared NOP constant, so no new object is
			// created per call.
			return IVariableWriteDependencyStrategy.NOP;
		}
	}

	/**
	 * Creates the {@link IFileDependencyFilteringStrategy} for the given language.
	 */
	public static IFileDependencyFilteringStrategy createTypeDependencyMappingStrategy(ELanguage language) {
		// EnumSet.contains returns false for null rather than throwing, so a null language gets
		// the default strategy here, unlike the switch-based methods.
		if (NEAREST_NEIGHBOR_FILTERING_STRATEGY_LANGUAGES.contains(language)) {
			return new NearestNeighborFileDependencyFilteringStrategy();
		}
		return new DefaultFileDependencyFilteringStrategy();
	}

	/** Returns all available project module analyzers. */
	public static Set<IProjectModuleAnalyzer> getProjectModuleAnalyzers() {
		// Returns the shared set itself; it is unmodifiable, so callers cannot add or remove
		// analyzers.
		return PROJECT_MODULE_ANALYZERS;
	}

	/** Returns whether the given file path belongs to a project module. */
	public static boolean isProjectModule(String uniformPath) {
		/* We simply treat each unified path as a key. We do not care about
		 * hierarchical relationships between paths. */
		Set<String> keys = new HashSet<>(Arrays.asList(uniformPath));
		// Collects the union of the keys that each analyzer keeps from the one-element key set.
		Set<String> filteredKeys = new HashSet<>();

		Set<IProjectModuleAnalyzer> projectModuleAnalyzers = getProjectModuleAnalyzers();
		for (IProjectModuleAnalyzer projectModuleAnalyzer : projectModuleAnalyzers) {
			filteredKeys.addAll(projectModuleAnalyzer.filterKeys(keys));
		}

		// If any analyzer keeps the path, the union is non-empty and the result is true; if none
		// keeps it, the result is false.
		return !filteredKeys.isEmpty();
	}

}
