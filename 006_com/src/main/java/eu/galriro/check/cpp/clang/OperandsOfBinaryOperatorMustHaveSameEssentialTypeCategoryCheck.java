/*
 * Reports binary arithmetic expressions, including compound assignments, whose two operands fall
 * into different essential type categories. It runs on C files only. The visitor turns each
 * binary-operator or compound-assignment cursor into a BinaryOperatorExpression, which holds the
 * operator text, both operand essential types and the expression cursor. It skips excluded
 * operators and compares the operand categories. Equal categories, any enum operand, and the
 * character-with-integer addition and subtraction cases all count as matching. Anything else
 * yields one finding at the expression naming both categories, and that expression's subtree is
 * then not visited.
 */
package eu.galriro.check.cpp.clang;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.check.cpp.clang.base.ClangCursorVisitorCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;
import eu.galriro.check.util.clang.BinaryOperatorExpression;
import eu.galriro.check.util.clang.ClangUtils;
import eu.galriro.check.util.clang.misra.EEssentialTypeCategory;
import eu.galriro.check.util.clang.visitors.FindingCollectingClangCursorVisitorBase;
import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Check for operands of binary operators that have different essential type categories.
 */
@Check(name = "Avoid different type categories for operands of binary arithmetic operator", description = "" +
		"Avoid having operands of different essential type category (c.f. MISRA C:2012 - 8.10.2) for binary arithmetic " +
		"operators. Operands of different type categories can lead to unintended type conversions as defined by C90 - 6.2.1.5 " +
		"and C99 - 6.3.1.8. Assignments are excluded from this check.", groupName = "Embedded Software", defaultEnablement = EFindingEnablement.YELLOW, languages = {
				ELanguage.CPP }, parameters = {ECheckParameter.CLANG})
@CheckRuleset(ruleId = "10.4", ruleset = ERuleset.MISRA)
public class OperandsOfBinaryOperatorMustHaveSameEssentialTypeCategoryCheck extends ClangCursorVisitorCheckBase {

	private static final Logger LOGGER = LogManager.getLogger();

	// These operators are never checked: plain assignment, the shift operators and their compound
	// forms, and the logical && and ||. Their operands may differ in category without producing a
	// finding. Any other operator text is checked, including comparisons and compound arithmetic
	// assignments such as +=.
	private static final Set<String> EXCLUDED_BINARY_OPERATORS = CollectionUtils.asUnmodifiableHashSet("=", "<<", ">>",
			"<<=", ">>=", "&&", "||");

	@Override
	public void execute() throws CheckException {

		// The file is classified by its path and unfiltered tokens. When it is judged to be C++,
		// the method returns before the base execution, so no visitor runs and no findings are
		// produced.
		if (CppLanguageFeatureParser.isCpp(context.getUniformPath(), context.getTokens(ECodeViewOption.UNFILTERED))) {
			// The check only supports C.
			return;
		}

		super.execute();
	}

	@Override
	protected OperandsOfBinaryOperatorMustHaveSameEssentialTypeCategoryCheckVisitor createVisitor(
			SWIGTYPE_p_CXTranslationUnitImpl translationUnit, String uniformPath, String fileText) {
		return new OperandsOfBinaryOperatorMustHaveSameEssentialTypeCategoryCheckVisitor(translationUnit, uniformPath,
				fileText);
	}

	private static class OperandsOfBinaryOperatorMustHaveSameEssentialTypeCategoryCheckVisitor
			extends FindingCollectingClangCursorVisitorBase {

		private OperandsOfBinaryOperatorMustHaveSameEssentialTypeCategoryCheckVisitor(
				SWIGTYPE_p_CXTranslationUnitImpl translationUnit, String uniformPath, String fileText) {
			super(translationUnit, uniformPath, fileText);
		}

		@Override
		public CXChildVisitResult visit(CXCursor cursor, CXCursor parent) {

			if (!ClangUtils.isBinaryOperatorOrCompoundAssignment(cursor)) {
				return CXChildVisitResult.CXChildVisit_Recurse;
			}

			// When no expression can be built from the cursor, it is skipped, but its children are
			// still visited so nested operators are checked.
			Optional<BinaryOperatorExpression> binaryOperatorExpression = BinaryOperatorExpression
					.createFromCursor(cursor, fileText);

			if (!binaryOperatorExpression.isPresent()) {
				return CXChildVisitResult.CXChildVisit_Recurse;
			}

			return visitBinaryOperatorExpression(binaryOperatorExpression.get());
		}

		/**
		 * Construct findings for a binary operator expression if the operands have a different essential type
		 * category.
		 */
		private CXChildVisitResult visitBinaryOperatorExpression(BinaryOperatorExpression binaryOperatorExpression) {
			if (EXCLUDED_BINARY_OPERATORS.contains(binaryOperatorExpression.operator)) {
				return CXChildVisitResult.CXChildVisit_Recurse;
			}

			EEssentialTypeCategory leftHandOperandCategory = binaryOperatorExpression.leftHandOperandEssentialType
					.getCategory();
			EEssentialTypeCategory rightHandOperandCategory = binaryOperatorExpression.rightHandOperandEssentialType
					.getCategory();

			// A mismatch returns Continue, so the operands of a reported expression are not
			// searched. In (a + b) * c with mismatched outer operands, only the outer product is
			// reported, even if a + b also mismatches.
			if (!isMatchingEssentialTypeCategory(binaryOperatorExpression.operator, leftHandOperandCategory,
					rightHandOperandCategory)) {
				createFinding(binaryOperatorExpression.binaryExpressionCursor, leftHandOperandCategory,
						rightHandOperandCategory);

				return CXChildVisitResult.CXChildVisit_Continue;
			}

			return CXChildVisitResult.CXChildVisit_Recurse;
		}

		private static boolean isMatchingEssentialTypeCategory(String operator,
				EEssentialTypeCategory leftHandOperandCategory, EEssentialTypeCategory rightHandOperandCategory) {

			if (leftHandOperandCategory == rightHandOperandCategory) {
				return true;
			}

			if (isEnumCategory(leftHandOperandCategory) || isEnumCategory(rightHandOperandCategory)) {
				// Operands of enum category are not reported.
				return true;
			}

			// Remaining mismatches are accepted only through the two exceptions. Example: for +
			// with CHARACTER and SIGNED in either order, the addition case holds. For -, only
			// CHARACTER on the left qualifies, so char - int passes while int - char is reported.
			// SIGNED with UNSIGNED matches no rule and is reported for every checked operator.
			return isMisraExceptionCaseAddition(operator, leftHandOperandCategory, rightHandOperandCategory)
					|| isMisraExceptionCaseSubtraction(operator, leftHandOperandCategory, rightHandOperandCategory);
		}

		private static boolean isEnumCategory(EEssentialTypeCategory operandCategory) {
			return operandCategory == EEssentialTypeCategory.ENUM;
		}

		private static boolean isMisraExceptionCaseAddition(String operator, EEssentialTypeCategory firstOperandCategory,
				EEssentialTypeCategory secondOperandCategory) {

			if (!"+".equals(operator) && !"+=".equals(operator)) {
				return false;
			}

			// Addition is symmetric, so the character operand may be on either side; the helper is
			// therefore called with both argument orders.
			return areCharacterAndSignedOrUnsignedCategory(firstOperandCategory, secondOperandCategory)
					|| areCharacterAndSignedOrUnsignedCategory(secondOperandCategory, firstOperandCategory);
		}

		private static boolean isMisraExceptionCaseSubtraction(String operator,
				EEssentialTypeCategory firstOperandCategory, EEssentialTypeCategory secondOperandCategory) {

			if (!"-".equals(operator) && !"-=".equals(operator)) {
				return false;
			}

			// Unlike addition, subtraction is tested with the character operand first only,
			// following the left and right order passed in.
			return areCharacterAndSignedOrUnsignedCategory(firstOperandCategory, secondOperandCategory);
		}

		/**
		 * Returns true only when the first category is CHARACTER and the second is SIGNED or
		 * UNSIGNED, so argument order matters.
		 */
		private static boolean areCharacterAndSignedOrUnsignedCategory(EEssentialTypeCategory characterCategory,
				EEssentialTypeCategory signedOrUnsignedCategory) {
			return characterCategory == EEssentialTypeCategory.CHARACTER && (signedOrUnsignedCategory == EEssentialTypeCategory.SIGNED
					|| signedOrUnsignedCategory == EEssentialTypeCategory.UNSIGNED);
		}

		private void createFinding(CXCursor cursor, EEssentialTypeCategory firstOperandCategory,
				EEssentialTypeCategory secondOperandCategory) {

			Optional<CheckTextRegionLocation> textRegionLocation = ClangUtils.createTextRegionLocation(cursor);
			Optional<String> completeNodeText = ClangUtils.getCompleteNodeText(cursor, fileText);

			// Without both a location and the expression text, no finding can be built. The
			// problem is logged as an error with the file path, and the caller still returns
			// Continue for this expression.
			if (!textRegionLocation.isPresent() || !completeNodeText.isPresent()) {
				LOGGER.error("Unable to determine text region location " + textRegionLocation + " or expression text "
						+ completeNodeText + " in file " + uniformPath);
				return;
			}

			// The text is cut to a limit of 20 before markdown escaping, so the limit applies to
			// the source text rather than to added escape characters. It is then placed in
			// backticks, followed by the two readable category names in underscores, left operand
			// first.
			String truncatedNodeText = StringUtils.truncate(completeNodeText.get(), 20, "...");
			reportFinding(textRegionLocation.get(),
					"Operands in binary arithmetic expression `"
							+ MarkupUtils.escapeMarkdownRelevantSymbols(truncatedNodeText)
							+ "` have different essential type categories _" + firstOperandCategory.readableName
							+ "_ and _" + secondOperandCategory.readableName + "_");

		}

	}

}
