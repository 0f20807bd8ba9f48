package eu.galriro.check.cpp.misra.switches;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;
import eu.galriro.check.framework.util.SwitchStatementUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Every switch clause shall end with a break statement. The only exception:
 * An empty case shall be fall through to another case.
 */
@Check(parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, languages = ELanguage.CPP, description = "Non-empty `switch` clauses have to be "
		+ "terminated unconditionally with break or return, i.e. no fall-through.",

		defaultEnablement = EFindingEnablement.YELLOW, groupName = "Bad practice", name = "Non-empty switch clauses have to be terminated unconditionally",

		phases = { CppNoreturnMethodExtractorPhase.class })
@CheckRuleset(ruleset = ERuleset.MISRA, ruleId = "16.3")
public class SwitchClauseIsTerminatedByBreakStatementCheck extends EntityCheckBase {

	// Calls to these functions end a clause like break or return. The phase's noreturn names are
	// added to them in determineAdditionalExitNames.
	private static final List<String> KNOWN_EXIT_METHODS = Arrays.asList("abort", "exit", "_Exit", "quick_exit",
			"thrd_exit", "longjmp");

	/**
	 * Annotations that mark an intended fall through, in the different spellings
	 * used by different compilers.
	 */
	private static final Set<String> FALLTHROUGH_ANNOTATIONS = CollectionUtils.asHashSet("fallthrough",
			"clang::fallthrough");

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('switch')]";
	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.UNFILTERED_PREPROCESSED;
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		// A label followed directly by another label gets no entry, so an empty case that falls
		// through is never reported.
		Map<ShallowEntity, ShallowEntity> caseOrDefaultToLastStatementMapping = calculatelastChildByCaseOrDefaultEntity(entity);
		for (Map.Entry<ShallowEntity, ShallowEntity> entry : caseOrDefaultToLastStatementMapping.entrySet()) {
			// The top-level switch passes false here. Nested switches pass true through
			// someControlPathIsNotTerminated.
			if (shouldReportFinding(entry.getValue(), false)) {
				String inferredInformation = entry.getKey().getSubtype();
				// Case labels add their name, giving for example "`case 3`". Default labels show
				// only the subtype.
				if (inferredInformation.equals("case")) {
					inferredInformation += " " + entry.getKey().getName();
				}
				createFindingOnFirstLine("`" + inferredInformation + "` has to be terminated unconditionally",
						entry.getKey());
			}
		}
	}

	/**
	 * Assumes that entity is a switch statement and returns true if some control
	 * path is not terminated unconditionally.
	 */
	private boolean someControlPathIsNotTerminated(ShallowEntity switchStatement) {
		// A nested switch that ends a clause counts as terminating it only if every one of its own
		// clauses terminates.
		Map<ShallowEntity, ShallowEntity> caseOrDefaultToLastStatementMapping = calculatelastChildByCaseOrDefaultEntity(switchStatement);
		for (Map.Entry<ShallowEntity, ShallowEntity> entry : caseOrDefaultToLastStatementMapping.entrySet()) {
			if (shouldReportFinding(entry.getValue(), true)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true if finding should be reported, else false
	 */
	private boolean shouldReportFinding(ShallowEntity lastEntityOfCaseOrDefaultBlock, boolean isNestedSwitch) {
		if (!lastEntityOfCaseOrDefaultBlock.getSubtype().equals("anonymous block")) {
			// The case/ default block does not end with a `{ ... }` block, so its last
			// statement is checked directly
			return shouldReportFindingGivenNonAnonymousBlock(lastEntityOfCaseOrDefaultBlock, isNestedSwitch);
		} else {
			// In an anonymous block, the relevant last element is its last statement
			List<ShallowEntity> childEntities = lastEntityOfCaseOrDefaultBlock.getChildren();
			if (childEntities.isEmpty()) {
				// An empty `{ }` as the last statement does not terminate the clause.
				return true;
			}

			// Only the block's last child is checked. Statements before it have no effect on the
			// result.
			return shouldReportFindingGivenNonAnonymousBlock(CollectionUtils.getLast(childEntities), isNestedSwitch);
		}
	}

	/**
	 * Returns true if the given last entity of a case or default block does not
	 * terminate it unconditionally.
	 */
	private boolean shouldReportFindingGivenNonAnonymousBlock(ShallowEntity lastEntityOfCaseOrDefaultBlock,
			boolean isNestedSwitch) {
		if (SwitchStatementUtils.isSwitch(lastEntityOfCaseOrDefaultBlock)) {
			return someControlPathIsNotTerminated(lastEntityOfCaseOrDefaultBlock);
		} else {
			// A fallthrough attribute as the last statement is accepted in the same way as an
			// exit.
			return !CppLanguageFeatureParser.isUnconditionalSwitchExit(lastEntityOfCaseOrDefaultBlock,
					determineAdditionalExitNames(context), isNestedSwitch)
					&& !isFallThroughAnnotation(lastEntityOfCaseOrDefaultBlock);
		}
	}

	/* package */ static Set<String> determineAdditionalExitNames(ICheckContext context) {
		// A new set is built on every call, so the phase values are read again for each clause
		// checked.
		Set<String> additionalExitNames = new HashSet<>(KNOWN_EXIT_METHODS);
		additionalExitNames.addAll(context.listAllPhaseValues(CppNoreturnMethodExtractorPhase.class));
		return additionalExitNames;
	}

	private static boolean isFallThroughAnnotation(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META && "attribute annotation".equals(entity.getSubtype())
				&& FALLTHROUGH_ANNOTATIONS.contains(entity.getName());
	}

	/** Calculates mapping from each case or default label to the last statement following it. */
	private static Map<ShallowEntity, ShallowEntity> calculatelastChildByCaseOrDefaultEntity(ShallowEntity entity) {
		// Identity keys keep labels that compare equal as separate entries.
		Map<ShallowEntity, ShallowEntity> mapping = new IdentityHashMap<>();

		ShallowEntity currentCaseOrDefault = null;
		for (ShallowEntity shallowEntity : entity.getChildren()) {
			if (SwitchStatementUtils.isCaseOrDefault(shallowEntity)) {
				currentCaseOrDefault = shallowEntity;
			} else {
				if (currentCaseOrDefault != null) {
					// Each later statement overwrites the entry, so the label ends up mapped to
					// its last statement. Statements before the first label are ignored.
					mapping.put(currentCaseOrDefault, shallowEntity);
				}
			}
		}

		return mapping;
	}

}
