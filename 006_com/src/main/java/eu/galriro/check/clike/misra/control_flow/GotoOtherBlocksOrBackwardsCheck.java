package eu.galriro.check.clike.misra.control_flow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.CheckRulesets;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Check complying with MISRA Required 15.2 and 15.3
 * 
 * MISRA C:
 * <ul>
 * <li>15.2: **The `goto` statement shall jump to a label declared on a later
 * line than the `goto` statement itself.**
 * 
 * As this can be used to jump into inner blocks, the implementation was
 * strengthened to assert that the label is inside the same or an outer block as
 * the `goto` statement.
 * <li>15.3: [Required] Any label referenced by a goto statement shall be
 * declared in the same block, or in any block enclosing the goto statement.
 * 
 * In C# this should not apply to case labels. Instead, a case cannot be declared if it violates this rule.
 * </ul>
 */
@Check(name = "Allow only forward jumps", description = "Jumping backwards with `goto` statements should be avoided; Goto statements should only be used to jump to labels declared in the same or an enclosing block.", groupName = "Correctness", defaultEnablement = EFindingEnablement.RED, languages = { ELanguage.CPP, ELanguage.CS, ELanguage.OBJECTIVE_C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@CheckRulesets({ @CheckRuleset(ruleId = "15.2", ruleset = ERuleset.MISRA),
		@CheckRuleset(ruleId = "15.3", ruleset = ERuleset.MISRA) })
public class GotoOtherBlocksOrBackwardsCheck extends CheckImplementationBase {

	// The trailing space keeps case targets apart from ordinary label names, since an identifier
	// cannot contain a space.
	private static final String CS_CASE_LABEL_PREFIX = "case ";

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	@Override
	public void execute() throws CheckException {
		// Gotos and labels are gathered per method, so a label in another method is never a
		// candidate target.
		List<ShallowEntity> methods = select("//METHOD");

		for (ShallowEntity method : methods) {
			List<ShallowEntity> gotos = select(method,
					"descendant::STATEMENT[name-matches('goto')]");
			List<ShallowEntity> labels = select(method,
					"descendant::META[subtype('label')]");

			// In C#, case entities join the candidates so that `goto case X` can resolve to its
			// case.
			if (context.getLanguage() == ELanguage.CS) {
				labels.addAll(determineCsSwitchLabels(method));
			}

			for (ShallowEntity gotoStatement : gotos) {
				checkGotoStatment(gotoStatement, labels);
			}
		}
	}

	/**
	 * C# allows jumps to a case label (which is a {@link ShallowEntityType#META}
	 * with subtype `case`) for a goto statement in a switch statement. We need to
	 * consider them as well.
	 */
	private List<ShallowEntity> determineCsSwitchLabels(ShallowEntity method)
			throws CheckException {
		return select(method, "descendant::META[subtype('case')]");
	}

	/** Creates finding for incorrect goto statement. */
	private void checkGotoStatment(ShallowEntity gotoStatement,
			List<ShallowEntity> labels) throws CheckException {
		Optional<String> optionalLabelName = determineTargetLabelName(
				gotoStatement);

		if (!optionalLabelName.isPresent()) {
			createFindingOnFirstLine("Missing label at `goto`", gotoStatement);
			return;
		}

		String labelName = optionalLabelName.get();

		List<ShallowEntity> foundLabels = filterLabelsWithName(labels,
				labelName);

		// There is no label of that name anywhere in the method.
		if (CollectionUtils.isNullOrEmpty(foundLabels)) {
			createFindingOnFirstLine(
					"Label `" + labelName + "` should be in `goto` scope",
					gotoStatement);
			return;
		}

		// Duplicate names make the target ambiguous, so no direction or block test is attempted.
		if (foundLabels.size() > 1) {
			createFindingOnFirstLine(
					"Multiple `" + labelName + "` labels for goto in scope",
					gotoStatement);
			return;
		}

		ShallowEntity targetLabel = foundLabels.get(0);

		// Start offsets are compared, so a label later on the same line still counts as forward.
		if (gotoStatement.getStartOffset() > targetLabel.getStartOffset()) {
			createFindingOnFirstLine(
					"`" + labelName + "` should not jump backwards",
					gotoStatement);
			return;
		}

		checkForJumpsIntoBlocks(gotoStatement, targetLabel, labelName);
	}

	/** Determines the name of the target label for the given goto statement. */
	private Optional<String> determineTargetLabelName(
			ShallowEntity gotoStatement) {

		UnmodifiableList<IToken> includedTokens = gotoStatement
				.includedTokens();
		// `goto case 3;` has four tokens and yields "case 3". Longer case expressions fail the
		// size test and fall through to the identifier search.
		if (context.getLanguage() == ELanguage.CS
				&& TokenStreamUtils.startsWith(includedTokens,
						ETokenType.GOTO, ETokenType.CASE)
				&& includedTokens.size() == 4) {
			return Optional.of(CS_CASE_LABEL_PREFIX
					+ includedTokens.get(2).getText());
		}

		int indexOfLabel = TokenStreamUtils.firstTokenOfType(includedTokens,
				ETokenType.IDENTIFIER);

		// A goto with no identifier token, such as C# `goto default;`, is reported as missing its
		// label.
		if (indexOfLabel == -1) {
			return Optional.empty();
		}

		// the label name
		String labelName = includedTokens.get(indexOfLabel).getText();

		return Optional.of(labelName);
	}

	/** Filters the given labels to those which have the given name. */
	private List<ShallowEntity> filterLabelsWithName(
			List<ShallowEntity> labels, String labelName) {
		// Case targets match only case entities, by their value. Ordinary names match any
		// candidate with that name.
		if (context.getLanguage() == ELanguage.CS
				&& labelName.startsWith(CS_CASE_LABEL_PREFIX)) {
			String caseName = labelName
					.substring(CS_CASE_LABEL_PREFIX.length());
			return CollectionUtils.filter(labels,
					label -> label.getSubtype().equals("case")
							&& label.getName().equals(caseName));
		}

		return CollectionUtils.filter(labels,
				label -> label.getName().equals(labelName));
	}

	/**
	 * Creates a finding if the <code>gotoStatement</code> jumps into a block
	 */
	private void checkForJumpsIntoBlocks(ShallowEntity gotoStatement,
			ShallowEntity targetLabel, String labelName) throws CheckException {
		// Walks up from the goto. The jump is accepted as soon as some ancestor is the label's
		// parent, meaning the label sits in the same or an enclosing block. Reaching the root
		// without a match means the label is in a block that does not enclose the goto.
		ShallowEntity currentEntity = gotoStatement;
		while (currentEntity.getParent() != null) {
			currentEntity = currentEntity.getParent();
			if (targetLabel.getParent() == currentEntity) {
				return;
			}
		}

		createFindingOnFirstLine("`" + labelName + "` should not jump into block",
				gotoStatement);
	}

}
