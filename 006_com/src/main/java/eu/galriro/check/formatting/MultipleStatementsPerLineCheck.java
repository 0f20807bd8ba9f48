/*
 * Reports lines that hold more than one statement. execute makes three passes over the filtered
 * syntax tree: one for leaf statements, one for leaf attributes other than enum literals, and one
 * for braced statements. The first two passes get groups from ConnectedEntityCollector and compare
 * each consecutive pair in a group. ignoreConsecutiveStatements then drops pairs by
 * language-specific rules. The third pass reports any statement whose header and first child start
 * on the same line.
 */
package eu.galriro.check.formatting;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.preprocessor.c.MacroHandlingCPreprocessorBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ConnectedEntityCollector;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.predicate.PredicateUtils;

/**
 * Check for forbidding multiple statements per line.
 */
@SuppressWarnings({ "restriction", "deprecation" })
@Check(name = "Multiple statements in same line", description = "Multiple statements in the same line can hamper code reading, as developers might skip reading a line early, thus missing the statement when quickly browsing code.", groupName = "Formatting", defaultEnablement = EFindingEnablement.YELLOW, languages = { ELanguage.JAVA, ELanguage.ADA, ELanguage.CS,
		ELanguage.CPP, ELanguage.PLSQL, ELanguage.ABAP, ELanguage.JAVASCRIPT, ELanguage.RUBY, ELanguage.PYTHON,
		ELanguage.DELPHI, ELanguage.MATLAB, ELanguage.FORTRAN, ELanguage.IEC61131, ELanguage.XTEND, ELanguage.OCAML,
		ELanguage.TSQL, ELanguage.GROOVY, ELanguage.PHP, ELanguage.SQLSCRIPT, ELanguage.OPEN_CL, ELanguage.RUST,
		ELanguage.VB, ELanguage.SWIFT, ELanguage.GOSU, ELanguage.OSCRIPT, ELanguage.COBOL, ELanguage.KOTLIN,
		ELanguage.LINE, ELanguage.OBJECTIVE_C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MultipleStatementsPerLineCheck extends CheckImplementationBase {

	/** statement subtypes which are allowed to be in the same line */
	public static final Collection<String> ABAP_SUBTYPES_ALLOWED_IN_ONE_LINE_IN_KETTENSATZ = Arrays.asList("write",
			"clear", "refresh");

	// The three passes run independently on the same tree, and reportedLines is created per group,
	// so nothing here stops two passes from reporting the same line.
	@Override
	public void execute() throws CheckException {

		// search for statements
		analyzeConnectedEntityGroupsByType(EShallowEntityType.STATEMENT);

		// search for attributes which are not enum literals, since these are
		// like statements
		analyzeConnectedEntityGroupsByType(EShallowEntityType.ATTRIBUTE, statement -> isNotEnumLiteral(statement));

		// search for blocks starting on the same line
		analyzeBlockStatements();

	}

	private void analyzeConnectedEntityGroupsByType(EShallowEntityType entityType) throws CheckException {
		// The selector accepts every entity, so only the leaf and completed filter of the
		// two-argument overload applies.
		analyzeConnectedEntityGroupsByType(entityType, PredicateUtils.alwaysTrue());
	}

	private static boolean isNotEnumLiteral(ShallowEntity statement) {
		// The constant is the receiver of equals, so a null subtype counts as not an enum literal.
		return !"enum literal".equals(statement.getSubtype());
	}

	private void analyzeConnectedEntityGroupsByType(EShallowEntityType entityType,
			Predicate<ShallowEntity> statementSelector) throws CheckException {

		// Only childless, completed entities that pass the selector are grouped; statements with
		// children are covered by analyzeBlockStatements.
		ConnectedEntityCollector collector = new ConnectedEntityCollector(entityType,
				statement -> !statement.hasChildren() && statement.isCompleted() && statementSelector.test(statement));

		// create findings for each statement starting on the line of the
		// previous statement
		// check for statements in the same line
		for (List<ShallowEntity> connectedStatementGroup : collector
				.getConnectedGroups(context.getAbstractSyntaxTree(ECodeViewOption.FILTERED))) {
			// Pairs are formed only inside one group, never across group boundaries.
			analyzeConnectedEntityGroup(connectedStatementGroup);
		}
	}

	/** Checks the consecutive pairs of statements. */
	private void analyzeConnectedEntityGroup(List<ShallowEntity> primitiveStatements) throws CheckException {
		Set<Integer> reportedLines = new HashSet<>();
		for (int i = 1; i < primitiveStatements.size(); i++) {
			ShallowEntity statement1 = primitiveStatements.get(i - 1);
			ShallowEntity statement2 = primitiveStatements.get(i);

			if (statement2.getStartLine() <= statement1.getEndLine() && !statement1.isContinued()
					&& !ignoreConsecutiveStatements(statement1, statement2)) {
				// The finding is placed at the start line of the second statement of the pair.
				int lineNumber = statement2.getStartLine();
				if (reportedLines.add(lineNumber)) {
					createFinding("Multiple statements in single line.", lineNumber);
				}
			}
		}
	}

	/**
	 * Searches for block statements on the same line.
	 */
	private void analyzeBlockStatements() throws CheckException {
		// Collects statements with children whose first child comes directly after a left brace
		// token, so only braced blocks are considered.
		List<ShallowEntity> blockEntities = new ShallowEntityTraversalUtils.CollectingVisitorBase() {

			@Override
			protected boolean collect(ShallowEntity entity) {
				return entity.getType() == EShallowEntityType.STATEMENT && entity.hasChildren()
						&& entity.getAllTokens().get(entity.getChildren().get(0).getStartTokenIndex() - 1)
								.getType() == ETokenType.LBRACE;
			}
		}.apply(context.getAbstractSyntaxTree(ECodeViewOption.FILTERED));

		for (ShallowEntity blockEntity : blockEntities) {
			// One finding per block whose header and first child share a start line, e.g. if (x) {
			// foo(); } written on one line.
			if (blockEntity.getStartLine() == blockEntity.getChildren().get(0).getStartLine()) {
				createFinding("Multiple statements in single line.", blockEntity.getStartLine());
			}
		}
	}

	/** Returns true if consecutive statements should be ignored. */
	private static boolean ignoreConsecutiveStatements(ShallowEntity statement1, ShallowEntity statement2) {

		UnmodifiableList<IToken> includedTokens1 = statement1.includedTokens();
		if (statement1.isEmpty()) {
			// Ignore first of two consecutive empty statements. Only the second
			// one will be reported
			return true;
		}
		// The language is taken from the first statement's tokens only; the second statement's
		// language is not checked.
		ELanguage language = TokenStreamUtils.getLanguage(includedTokens1);

		UnmodifiableList<IToken> includedTokens2 = statement2.includedTokens();
		switch (language) {
		case ADA:
		case COBOL:
			// In Ada and COBOL, code that follows a "when" statement on the same line is allowed.
			return "when".equals(statement1.getSubtype());
		case CPP:
		case OBJECTIVE_C:
			// The pair is ignored when the first statement starts at a greater offset than the
			// second, when the second is empty, or when either statement contains a token matching
			// the preprocessor's macro predicate.
			return statement1.getStartOffset() > statement2.getStartOffset() // dtl
																				// side
																				// effect
					|| statement1.isEmpty() || statement2.isEmpty()
					|| CollectionUtils.anyMatch(includedTokens1, MacroHandlingCPreprocessorBase.IS_MACRO_TOKEN)
					|| CollectionUtils.anyMatch(includedTokens2, MacroHandlingCPreprocessorBase.IS_MACRO_TOKEN);
		case ABAP:
			// A pair is ignored only when the second statement comes from a Kettensatz statement
			// and has subtype write, clear or refresh. Other chained statements on one line are
			// still reported.
			return AbapPreprocessor.isGeneratedFromAbapKettensatzStatement(includedTokens2)
					&& ABAP_SUBTYPES_ALLOWED_IN_ONE_LINE_IN_KETTENSATZ.contains(statement2.getSubtype());
		// Both statements must be "variable" statements, the first ending with a comma and the
		// second starting with an identifier, e.g. a NUMBER, b NUMBER split into two entities.
		case PLSQL:
			// Variable statements preceded by a comma in their start line are
			// usually part of the same statement which only has been parsed
			// incorrectly
			return statement1.getSubtype().equals("variable") && statement2.getSubtype().equals("variable")
					&& TokenStreamUtils.endsWith(includedTokens1, ETokenType.COMMA)
					&& TokenStreamUtils.startsWith(includedTokens2, ETokenType.IDENTIFIER);
		default:
			// Every other language reports each same-line pair that got past the earlier filters.
			return false;
		}
	}

}
