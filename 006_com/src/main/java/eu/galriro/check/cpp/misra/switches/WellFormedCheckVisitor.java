/*
 * Walks the shallow entities of a single `switch` statement as a state machine and records whether
 * every `case` and `default` clause is closed by an exit statement. `visit` classifies each entity
 * as a switch, case label, default label, direct exit statement or ordinary statement, and hands
 * it to the matching handler, which moves `actualNodeType` to the next state or to ERROR.
 * `endVisit` lets a final clause ending in `return` count as exited. After the walk, the caller
 * reads `isInExitState`, `getFindingMessage` and `getCurrentEntity` to decide on and place a
 * finding.
 */
package eu.galriro.check.cpp.misra.switches;

import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.shallowparser.SubTypeNames;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;
import eu.galriro.check.framework.util.SwitchStatementUtils;

import java.util.EnumSet;

import org.solmerio.lib.commons.assertion.CCSMAssert;

public class WellFormedCheckVisitor implements IShallowEntityVisitor {


	/**
	 * Current state of the walk; null until the first switch entity is visited, and ERROR is
	 * terminal because `visit` rejects every later entity.
	 */
	private ESwitchNodeTypes actualNodeType;

	enum ESwitchNodeTypes {

		SWITCH_STATEMENT, FIRST_CASE_LABEL_CLAUSE_LIST, SWITCH_CLAUSE, EXIT_STATEMENT, CASE_LABEL_CLAUSE_LIST, FINAL_DEFAULT_CLAUSE_LIST, FINAL_SWITCH_CLAUSE, FINAL_DEFAULT_CLAUSE_EXIT_STATEMENT, ERROR
	}

	/**
	 * Message used when the walk ends without ERROR but outside an exit state; `error` overwrites
	 * it with the message of the failed transition.
	 */
	private String findingMessage = "`switch` statement is incomplete. Maybe an exit statement such as `break` is missing?";

	/**
	 * Last entity accepted by `visit`; because visiting stops once ERROR is reached, it points at
	 * the entity that caused the error.
	 */
	private ShallowEntity currentEntity;

	/**
	 * False when the last statement hit in `case` or `default` block is not `return` statement.
	 */
	private boolean lastStatementHitInCaseOrDefaultBlockIsReturn = false;

	private final ICheckContext context;

	WellFormedCheckVisitor(ICheckContext context) {
		this.context = context;
	}

	@Override
	public boolean visit(ShallowEntity entity) {

		// Loop entities are neither counted as statements nor descended into, so a `break` inside
		// a loop can never be mistaken for the exit of a switch clause.
		if (hasError() || SubTypeNames.LOOP_SUB_TYPE_NAMES.contains(entity.getSubtype()))
			return false;

		currentEntity = entity;

		if (SwitchStatementUtils.isSwitch(entity)) {

			// A nested switch is not descended into, so its labels and exits cannot disturb the
			// state of the outer switch.
			if (actualNodeType != null)
				return false;

			actualNodeType = ESwitchNodeTypes.SWITCH_STATEMENT;

		} else if (SwitchStatementUtils.isCase(entity)) {

			handleCase();

			// reset detecting `return` statement from previous `case` or `default` block
			lastStatementHitInCaseOrDefaultBlockIsReturn = false;

		} else if (SwitchStatementUtils.isDefault(entity)) {

			handleDefault();

			// reset detecting `return` statement from previous `case` or `default` block
			lastStatementHitInCaseOrDefaultBlockIsReturn = false;

		} else if (CppLanguageFeatureParser.isCaseOrDefaultExitStatement(entity, SwitchClauseIsTerminatedByBreakStatementCheck.determineAdditionalExitNames(context), false)
				&& !isInLambda(entity) && SwitchStatementUtils.isSwitch(entity.getParent()))
			handleExitStatement();

		else if (!entity.getSubtype().equals("anonymous block"))
			// store name of actual entity
			{
				String shallowEntityName = entity.getName();

				// test whether shallow entity name is equal to name of `return` statement
				lastStatementHitInCaseOrDefaultBlockIsReturn = shallowEntityName != null && shallowEntityName.equals("return");

				handleStatements();
			}
		// Returning whether children exist makes the traversal descend into the switch body and
		// into nested blocks.
		return entity.hasChildren();
	}

	@Override
	public void endVisit(ShallowEntity entity) {
		// Traced example: `default: return x;` reaches FINAL_SWITCH_CLAUSE with the flag set, and
		// closing the switch turns it into FINAL_DEFAULT_CLAUSE_EXIT_STATEMENT, so no finding is
		// raised.
		if (SwitchStatementUtils.isSwitch(entity) && actualNodeType == ESwitchNodeTypes.FINAL_SWITCH_CLAUSE && lastStatementHitInCaseOrDefaultBlockIsReturn) {
			actualNodeType = ESwitchNodeTypes.FINAL_DEFAULT_CLAUSE_EXIT_STATEMENT;
		}

	}

	private void handleCase() {

		String findingMessage = "Expecting an exit statement before `case` clause";
		switch (actualNodeType) {
		case SWITCH_STATEMENT:
			actualNodeType = ESwitchNodeTypes.FIRST_CASE_LABEL_CLAUSE_LIST;
			break;
		case EXIT_STATEMENT:
			actualNodeType = ESwitchNodeTypes.CASE_LABEL_CLAUSE_LIST;
			break;
		case FIRST_CASE_LABEL_CLAUSE_LIST:
		case CASE_LABEL_CLAUSE_LIST:
			break;
		// A clause whose last ordinary statement was `return` is accepted as closed, so the next
		// label starts a new label list instead of raising an error.
		case SWITCH_CLAUSE:
			if (lastStatementHitInCaseOrDefaultBlockIsReturn) {
				lastStatementHitInCaseOrDefaultBlockIsReturn = false;
				actualNodeType = ESwitchNodeTypes.CASE_LABEL_CLAUSE_LIST;
				break;
			} else {
				error(findingMessage);
				break;
			}
		default:
			error(findingMessage);
			break;
		}
	}

	/**
	 * A `default` is only accepted after an exit or a case label list, so a `default` that comes
	 * directly after `switch` leads to ERROR.
	 */
	private void handleDefault() {

		String findingMessage = "Expecting an exit statement before `default` clause";
		switch (actualNodeType) {
		case EXIT_STATEMENT:
		case CASE_LABEL_CLAUSE_LIST:
			actualNodeType = ESwitchNodeTypes.FINAL_DEFAULT_CLAUSE_LIST;
			break;
		case SWITCH_CLAUSE:
			if (lastStatementHitInCaseOrDefaultBlockIsReturn) {
				lastStatementHitInCaseOrDefaultBlockIsReturn = false;
				actualNodeType = ESwitchNodeTypes.FINAL_DEFAULT_CLAUSE_LIST;
				break;
			} else {
				error(findingMessage);
				break;
			}
		default:
			error(findingMessage);
			break;
		}
	}

	/**
	 * For `case 1: f(); break; default: g(); break;` the states run SWITCH_STATEMENT,
	 * FIRST_CASE_LABEL_CLAUSE_LIST, SWITCH_CLAUSE, EXIT_STATEMENT, FINAL_DEFAULT_CLAUSE_LIST,
	 * FINAL_SWITCH_CLAUSE, FINAL_DEFAULT_CLAUSE_EXIT_STATEMENT.
	 */
	private void handleExitStatement() {
		switch (actualNodeType) {
		case FIRST_CASE_LABEL_CLAUSE_LIST:
		case CASE_LABEL_CLAUSE_LIST:
		case SWITCH_CLAUSE:
			actualNodeType = ESwitchNodeTypes.EXIT_STATEMENT;
			break;
		case FINAL_DEFAULT_CLAUSE_LIST:
		case FINAL_SWITCH_CLAUSE:
			actualNodeType = ESwitchNodeTypes.FINAL_DEFAULT_CLAUSE_EXIT_STATEMENT;
			break;
		default:
			error("Unnecessary `exit` statement");
			break;
		}
	}

	private void handleStatements() {
		switch (actualNodeType) {
		case FIRST_CASE_LABEL_CLAUSE_LIST:
		case CASE_LABEL_CLAUSE_LIST:
			actualNodeType = ESwitchNodeTypes.SWITCH_CLAUSE;
			break;
		case SWITCH_CLAUSE:
		case FINAL_SWITCH_CLAUSE:
			break;
		case FINAL_DEFAULT_CLAUSE_LIST:
			actualNodeType = ESwitchNodeTypes.FINAL_SWITCH_CLAUSE;
			break;
		// A statement that follows an exit without a new label, or that comes before any label,
		// ends the walk in ERROR.
		default:
			error("Expecting an exit statement at end of `case` or `default` clause");
			break;
		}
	}

	private void error(String message) {
		CCSMAssert.isNotEmpty(message, "The error message must be defined");
		this.findingMessage = message;
		this.actualNodeType = ESwitchNodeTypes.ERROR;
	}

	private static boolean isInLambda(ShallowEntity entity) {

		ShallowEntity parent = entity.getParent();

		return parent.getType().equals(EShallowEntityType.METHOD) && entity.getParent().getSubtype().equals("lambda expression");

	}

	/**
	 * Both the mid-switch and the final exit states count, so a switch without `default` whose
	 * last clause ends in `break` also passes.
	 */
	boolean isInExitState() {

		return EnumSet.of(ESwitchNodeTypes.FINAL_DEFAULT_CLAUSE_EXIT_STATEMENT, ESwitchNodeTypes.EXIT_STATEMENT).contains(actualNodeType);
	}

	private boolean hasError() {
		return this.actualNodeType == ESwitchNodeTypes.ERROR;
	}

	String getFindingMessage() {
		return this.findingMessage;
	}

	ShallowEntity getCurrentEntity() {
		return this.currentEntity;
	}

}
