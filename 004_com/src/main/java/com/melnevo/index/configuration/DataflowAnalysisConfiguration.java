/*
 * Declares the user-facing options and two finding descriptors for a dataflow analysis of null
 * pointer dereferences and unused variables, and turns them into a parallel trigger for
 * DataFlowFindingsSynchronizer. The constructor sorts the exposed fields into two analysis groups.
 * registerQualityIndicators adds language-specific assert options and registers both groups under
 * "Code Anomalies". configureProject does nothing when both findings are OFF. Otherwise it adds a
 * schema entry for each enabled finding, builds the trigger from token transformations and
 * options, and switches off any analysis whose finding is OFF.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.dataflow.DataFlowFindingsSynchronizer;
import com.melnevo.index.dataflow.EDataflowAnalysis;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration for the dataflow analysis (null pointer dereferences and unused variables or parameters).
 */
public class DataflowAnalysisConfiguration extends AnalysisConfigurationBase {

	/** Languages supported by the {@link DataFlowFindingsSynchronizer}. */
	private static final EnumSet<ELanguage> ENABLED_LANGUAGES = EnumSet.of(ELanguage.CS, ELanguage.JAVA, ELanguage.CPP);

	/** Maps from {@link EDataflowAnalysis} to the trigger parameter that enables it. */
	private static final Map<EDataflowAnalysis, String> ENABLEMENT_PARAMETERS = new HashMap<>();
	static {
		// Only these two analyses have an entry, and the values are the trigger parameter names
		// used by disableAnalysisIfAllFindingsAreDisabled; a lookup for any other
		// EDataflowAnalysis yields null as the parameter name.
		ENABLEMENT_PARAMETERS.put(EDataflowAnalysis.DEAD_STORE, "enable-dead-store.processor");
		ENABLEMENT_PARAMETERS.put(EDataflowAnalysis.NULL_POINTER, "enable-null-pointer.processor");
	}

	/**
	 * Defaults to true and reaches the trigger as the string "true" or "false" in the "config"
	 * block.
	 */
	@AConfigExposed(name = "Only analyze parameters of static and private methods", description =
			"If this is enabled, unused parameters are only reported for private and static methods. "
					+ "Disable this only if the system consistently uses Java's @Override or the C# `override` keyword. "
					+ "Without such consistency, the analysis will produce too many false positives.",
			visibility = EConfigVisibility.ADVANCED)
	public boolean reportUnusedStaticAndPrivateMethodParameters = true;

	/**
	 * Empty by default; configureTrigger adds each entry as one "trivialValues" parameter of the
	 * "trivialValues" block.
	 */
	@AConfigExposed(name = "Ignore assignments of trivial values", description =
			"If a variable is not read after a value specified here gets assigned, it will not be reported as dead store.\n"
					+ "Possible values are for example:\n\t- Integer:\t0\n\t- String:\t\"\", String.Empty, string.Empty\n"
					+ "\t- Any:\t\tnull", visibility = EConfigVisibility.ADVANCED)
	public List<String> trivialValues = new ArrayList<>();

	/**
	 * The default holds the single name "assert". Each name produces one C# and one Java
	 * transformation in addTransformationParameters.
	 */
	@AConfigExposed(name = "Custom assert methods", description = "The names of methods that provide "
			+ "assertTrue-like functionality. Separated by a comma. Works only for C# and Java.", visibility = EConfigVisibility.EXPERT)
	public List<String> customAsserts = Arrays.asList("assert");

	/**
	 * Empty by default. addTransformationParameters splits it on "##" and then on "#", and throws
	 * ProjectConfigurationException unless every piece has exactly three parts.
	 */
	@AConfigExposed(name = "Token stream transformations", description =
			"Transformations that are applied to the token stream before parsing. "
					+ "This option can be used to handle, e.g. custom null-checks or assert methods. "
					+ "Transformations are separated by '##'. "
					+ "Each transformation must be of the form '<language>#<search pattern>#<replacement pattern>'. "
					+ "Patterns may contain variables that start with '$'. The tokens matched to "
					+ "that variable in the search will be included in the appropriate places of the replacement pattern. "
					+ "Example: CS#assertNotNull($a)#if($a == null){return;} . "
					+ "This currently works only for Java, C#, and Abap.",
			visibility = EConfigVisibility.EXPERT)
	public String transformations = "";

	/**
	 * Empty by default; each entry becomes an "identifier" parameter of the
	 * "identifierBasedFilter" block.
	 */
	@AConfigExposed(name = "Identifier-based null pointer finding filters", description = "The names of "
			+ "identifiers that should cause all null pointer problems to be filtered out for a method. Separated by a comma.",
			visibility = EConfigVisibility.EXPERT)
	public List<String> identifierBasedFilters = CollectionUtils.emptyList();

	/**
	 * When true, four JUnit assert forms are rewritten for Java. The option is shown only when
	 * Java is among the selected languages.
	 */
	@AConfigExposed(name = "Java: JUnit asserts", description = "Enables support for JUnit assert statements.",
			visibility = EConfigVisibility.DEFAULT)
	public boolean usingJUnitAsserts = false;

	/**
	 * When true, eight C# assert names are rewritten. The option is shown only when C# is among
	 * the selected languages.
	 */
	@AConfigExposed(name = "C#: NUnit/xUnit.NET/MSTest asserts", description =
			"Enables support for NUnit, xUnit.NET and MSTest assert statements.",
			visibility = EConfigVisibility.DEFAULT)
	public boolean usingCSAsserts = false;

	/** Groups in the Configuration Dialog */
	private final AnalysisGroupDescriptor unusedVariablesGroup = new AnalysisGroupDescriptor("Unused variable or parameter");
	/**
	 * Yellow by default; it shares the language set and tool of every descriptor built by
	 * createFinding.
	 */
	private final FindingDescriptor unusedVariablesFinding = createFinding(
			"Unused variable or parameter",
			"There are three possible reasons for this finding: "
					+ "Either a variable/parameter was declared but never used anywhere within its scope, "
					+ "or a value was written to a variable, which was then never used before the end of its scope, "
					+ "or a value was written to a variable but is then overwritten along all possible paths "
					+ "through the program before its next read. "
					+ "This often happens when an initial value is assigned to a variable, which is then "
					+ "overwritten in all branches of an if or switch statement. Instead, in many languages it "
					+ "is possible to assign no value to the variable and use the compiler's capabilities to "
					+ "check that the variable is assigned a value on all paths.", EFindingEnablement.YELLOW);

	/**
	 * Holds the null pointer finding and its options; registerQualityIndicators later appends the
	 * JUnit and C# assert options here depending on the selected languages.
	 */
	private final AnalysisGroupDescriptor nullPointerGroup = new AnalysisGroupDescriptor("Null pointer dereference");

	/**
	 * Red by default, so it is enabled unless a user sets it to OFF.
	 */
	private final FindingDescriptor nullPointerFinding = createFinding(
			"Null pointer dereference",
			"The variable that is dereferenced in this statement may contain a null value. "
					+ "This may lead to an exception being thrown at runtime. "
					+ "There are two reasons for this finding: "
					+ "Either the variable has explicitly been assigned a null value at some point before this "
					+ "statement and is now being dereferenced, "
					+ "or the variable is checked for a null value at some point in the program, but not "
					+ "before the dereference in this statement. In the second case, the previous or later "
					+ "null-check leads us to believe that the variable may also contain a null value at "
					+ "this point. It may also be the case that the other "
					+ "null-check is simply useless.", EFindingEnablement.RED);

	/** Creates a Melnevo finding descriptor for the supported languages. */
	public static FindingDescriptor createFinding(String name, String description, EFindingEnablement enablement) {
		// Every descriptor built here is tied to the Melnevo tool and to C#, Java and C++.
		return new FindingDescriptor(name, EAnalysisTool.MELNEVO, ENABLED_LANGUAGES, enablement, description);
	}

	/** Constructor */
	public DataflowAnalysisConfiguration() {
		autoExpose();

		// Options are looked up by the field name as a string, so renaming one of the option
		// fields also requires changing the matching string here.
		nullPointerGroup.add(nullPointerFinding);
		nullPointerGroup.add(getOptionForField("identifierBasedFilters"));
		nullPointerGroup.add(getOptionForField("customAsserts"));
		nullPointerGroup.add(getOptionForField("transformations"));

		unusedVariablesGroup.add(unusedVariablesFinding);
		unusedVariablesGroup.add(getOptionForField("reportUnusedStaticAndPrivateMethodParameters"));
		unusedVariablesGroup.add(getOptionForField("trivialValues"));
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// If both findings are OFF, neither a schema entry nor a trigger is created.
		if (areAllDisabled(nullPointerFinding, unusedVariablesFinding)) {
			return;
		}

		// Each enabled finding gets its own schema entry in the "Dataflow" category, keyed by its
		// display name.
		if (!areAllDisabled(nullPointerFinding)) {
			proxy.addFindingsSchemaEntry("Dataflow", nullPointerFinding.getName(), nullPointerFinding);
		}
		if (!areAllDisabled(unusedVariablesFinding)) {
			proxy.addFindingsSchemaEntry("Dataflow", unusedVariablesFinding.getName(), unusedVariablesFinding);
		}

		// A malformed transformation string makes configureTrigger throw, which leaves
		// configureProject before createTrigger is reached.
		TriggerBuilder triggerBuilder = configureTrigger();
		// Example: with null pointer set to OFF and unused variables set to YELLOW, the trigger is
		// still created, but "enable-null-pointer.processor" is set to "false" while dead store
		// analysis stays on.
		disableAnalysisIfAllFindingsAreDisabled(triggerBuilder, EDataflowAnalysis.NULL_POINTER, nullPointerFinding);
		disableAnalysisIfAllFindingsAreDisabled(triggerBuilder, EDataflowAnalysis.DEAD_STORE, unusedVariablesFinding);

		proxy.createTrigger(triggerBuilder);
	}

	/** Sets up the transformations required for Java asserts. */
	private static void addXUnitAssertTransformation(TriggerBuilder triggerBuilder, String pattern,
													 String patternWithMessage, String ifCondition) {
		// This is the Java overload; it passes ELanguage.JAVA.name() as the language string.
		addXUnitAssertTransformation(triggerBuilder, ELanguage.JAVA.name(), pattern, patternWithMessage, ifCondition);
	}

	/** Sets up the transformations required for asserts in the given language. */
	private static void addXUnitAssertTransformation(TriggerBuilder triggerBuilder, String language, String pattern,
													 String patternWithMessage, String ifCondition) {
		// Example: the condition "$a == null" gives "if ($a == null) {return;}". The rewritten
		// code returns early when the asserted property fails, so code after the assert is
		// analysed only on paths where it held.
		String replacement = "if (" + ifCondition + ") {return;}";

		// Four transformations are added per assert, qualified and unqualified, each with and
		// without a message. For JUnit notNull these are "Assert.assertNotNull($a)",
		// "assertNotNull($a)", "Assert.assertNotNull($b, $a)" and "assertNotNull($b, $a)".
		addTransformationToTrigger(triggerBuilder, language, "Assert." + pattern, replacement);
		addTransformationToTrigger(triggerBuilder, language, pattern, replacement);
		addTransformationToTrigger(triggerBuilder, language, "Assert." + patternWithMessage, replacement);
		addTransformationToTrigger(triggerBuilder, language, patternWithMessage, replacement);
	}

	/** Sets up the custom and predefined assert methods. */
	private void addTransformationParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		// Each custom name is used verbatim as a method name with a single argument; an empty list
		// adds no transformation.
		for (String assertName : customAsserts) {
			// Custom asserts are registered for C# and Java. The default "assert" yields search
			// "assert($a)" with replacement "if (!($a)) { return; }".
			addTransformationToTrigger(triggerBuilder, ELanguage.CS.name(), assertName + "($a)", "if (!($a)) { return; }");
			addTransformationToTrigger(triggerBuilder, ELanguage.JAVA.name(), assertName + "($a)",
					"if (!($a)) { return; }");
		}
		if (usingJUnitAsserts) {
			// JUnit puts the message first, so in the message form $b binds the message and $a the
			// checked value.
			addXUnitAssertTransformation(triggerBuilder, "assertNotNull($a)","assertNotNull($b, $a)","$a == null");
			addXUnitAssertTransformation(triggerBuilder, "assertNull($a)","assertNull($b, $a)","$a != null");
			addXUnitAssertTransformation(triggerBuilder, "assertTrue($a)","assertTrue($b, $a)","!($a)");
			addXUnitAssertTransformation(triggerBuilder, "assertFalse($a)","assertFalse($b, $a)","$a");
		}

		if (usingCSAsserts) {
			// The C# frameworks put the message last, so the message form binds $a first and $b
			// second, the reverse of the JUnit patterns.
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS.name(), "IsNotNull($a)","IsNotNull($a, $b)",
					"$a == null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS.name(), "IsNull($a)","IsNull($a, $b)",
					"$a != null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS.name(), "IsTrue($a)","IsTrue($a, $b)","!($a)");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS.name(), "IsFalse($a)","IsFalse($a, $b)","$a");
			// The shorter names without the "Is" prefix are registered as well, with the same
			// conditions as their "Is" counterparts.
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS.name(), "NotNull($a)","NotNull($a, $b)",
					"$a == null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS.name(), "Null($a)","Null($a, $b)","$a != null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS.name(), "True($a)","True($a, $b)","!($a)");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS.name(), "False($a)","False($a, $b)","$a");
		}

		// Without free-form transformations, only the custom and predefined assert rewrites are
		// added.
		if (StringUtils.isEmpty(transformations)) {
			return;
		}

		// Example: "CS#assertNotNull($a)#if($a == null){return;}" splits into the three parts CS,
		// assertNotNull($a) and if($a == null){return;}. String.split drops trailing empty
		// strings, so "JAVA#x#" has two parts and is rejected.
		for (String transformation : transformations.split("##")) {
			String[] parts = transformation.split("#");
			if (parts.length != 3) {
				throw new ProjectConfigurationException(
						"Malformed token transformation: " + transformation + "\n"
								+ "Each token transformation must have exactly 3 parts separated by #");
			}
			// The language part is passed on as written, without being checked against ELanguage.
			addTransformationToTrigger(triggerBuilder, parts[0], parts[1], parts[2]);
		}
	}

	/** Adds a single token transformation to the trigger. */
	private static void addTransformationToTrigger(TriggerBuilder triggerBuilder, String language,
												   String searchPattern, String replacementPattern) {
		// Each transformation is added as three consecutive entries of the "transformation" block,
		// always in the order language, search pattern, replacement pattern.
		triggerBuilder.addBlockParameter("transformation", "language", language);
		triggerBuilder.addBlockParameter("transformation", "searchPattern", searchPattern);
		triggerBuilder.addBlockParameter("transformation", "replacementPattern", replacementPattern);
	}

	/** Creates the actual trigger */
	private TriggerBuilder configureTrigger() throws ProjectConfigurationException {
		// The trigger runs DataFlowFindingsSynchronizer with parallel concurrency.
		TriggerBuilder triggerBuilder = new TriggerBuilder(DataFlowFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);

		// Transformations are added first; if one is malformed, the exception is thrown before any
		// other parameter is set.
		addTransformationParameters(triggerBuilder);

		triggerBuilder.addBlockParameter("config", "reportUnusedStaticAndPrivateMethodParameters",
				Boolean.toString(reportUnusedStaticAndPrivateMethodParameters));

		// Each trivial value becomes a separate parameter of the "trivialValues" block; an empty
		// list adds none.
		triggerBuilder.addBlockParameters("trivialValues", "trivialValues", trivialValues);

		triggerBuilder.addBlockParameters("identifierBasedFilter", "identifier", identifierBasedFilters);
		return triggerBuilder;
	}

	/**
	 * The dataflow analysis can be disabled directly if all of the given {@link FindingDescriptor}s are
	 * disabled for the given {@link EDataflowAnalysis}.
	 */
	private static void disableAnalysisIfAllFindingsAreDisabled(TriggerBuilder triggerBuilder,
																EDataflowAnalysis analysis, FindingDescriptor... descriptors) {

		// areAllDisabled returns true when given no descriptors, so a call without descriptors
		// would disable the analysis.
		if (areAllDisabled(descriptors)) {
			triggerBuilder.addBlockParameter(ENABLEMENT_PARAMETERS.get(analysis), "false");
		}
	}

	/** Check whether all given {@link FindingDescriptor}s are disabled. */
	private static boolean areAllDisabled(FindingDescriptor... descriptors) {
		// The check stops at the first descriptor that is not OFF. An empty argument list falls
		// through to true.
		for (FindingDescriptor descriptor : descriptors) {
			if (descriptor.getEnablement() != EFindingEnablement.OFF) {
				return false;
			}
		}
		return true;
	}

	/** Register groups */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) {
		// Nothing is registered unless the selected languages include at least one of C#, Java or
		// C++.
		if (CollectionUtils.intersectionSet(languages, ENABLED_LANGUAGES).isEmpty())
			return;

		// With C++ as the only matching language, neither assert option is added.
		if (languages.contains(ELanguage.JAVA))
			nullPointerGroup.add(getOptionForField("usingJUnitAsserts"));
		if (languages.contains(ELanguage.CS))
			nullPointerGroup.add(getOptionForField("usingCSAsserts"));

		// Each group is registered on its own and also added to the "Code Anomalies" quality
		// indicator.
		registerFindingGroup(template, unusedVariablesGroup);
		registerFindingGroup(template, nullPointerGroup);
	}

	/** Register helper */
	private static void registerFindingGroup(ConfigurationTemplate template, AnalysisGroupDescriptor groupDescriptor) {
		template.registerAnalysisGroup(groupDescriptor);
		// The quality indicator template is created on first use and reused after that.
		template.getOrCreateQualityIndicatorTemplate("Code Anomalies").addGroup(groupDescriptor);
	}
}
