/*
 * Reports applications of the ~ operator to operands whose clang type kind is int. A visitor is
 * created for each translation unit and walks its cursor tree. For each unary-operator cursor, it
 * reads the token at the cursor's location and requires that token to spell ~. It then inspects
 * the operator's first direct child and reports a finding at the operator's text region, quoting
 * the shortened operand text. Cursors that do not qualify are recursed into, so nested expressions
 * are still examined.
 */
package eu.galriro.check.cpp.clang;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.check.cpp.clang.base.ClangCursorVisitorCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.util.clang.ClangUtils;
import eu.galriro.check.util.clang.visitors.FindingCollectingClangCursorVisitorBase;
import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXCursorKind;
import eu.galriro.clang.CXToken;
import eu.galriro.clang.CXTypeKind;
import eu.galriro.clang.Clang;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Check for using the bitwise NOT operator on signed integers.
 */
@Check(name = "Avoid using the ~ operator on signed integers", description = "" +
		"Avoid using the ~ operator on signed integers. Part of\n" +
		"* MISRA C++:2008, 5-0-21 - Bitwise operators shall only be applied to operands of unsigned underlying type\n" +
		"* MISRA C:2012, 10.1 - Operands shall not be of an inappropriate essential type\n", groupName = "Embedded Software", defaultEnablement = EFindingEnablement.YELLOW, languages = {
				ELanguage.CPP }, parameters = {ECheckParameter.CLANG})
@CheckRuleset(ruleId = "10.1", ruleset = ERuleset.MISRA)
public class BitwiseOperatorCheck extends ClangCursorVisitorCheckBase {

	private static final String BITWISE_NOT_OPERATOR = "~";

	@Override
	protected FindingCollectingClangCursorVisitorBase createVisitor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
			String uniformPath, String fileText) {

		return new BitwiseOperatorCheckVisitor(translationUnit, uniformPath, fileText);
	}

	private static class BitwiseOperatorCheckVisitor extends FindingCollectingClangCursorVisitorBase {

		private BitwiseOperatorCheckVisitor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit, String uniformPath,
				String fileText) {
			super(translationUnit, uniformPath, fileText);
		}

		@Override
		public CXChildVisitResult visit(CXCursor cursor, CXCursor parent) {

			if (Clang.clang_getCursorKind(cursor) != CXCursorKind.CXCursor_UnaryOperator) {
				return CXChildVisitResult.CXChildVisit_Recurse;
			}

			// Reads the single token at the cursor's location. Only when its spelling is exactly ~
			// is the operator treated as bitwise NOT, so other unary operators such as !x or -x
			// fall through to recursion.
			CXToken token = Clang.clang_getToken(translationUnit, Clang.clang_getCursorLocation(cursor));

			if (token == null) {
				return CXChildVisitResult.CXChildVisit_Recurse;
			}

			if (!BITWISE_NOT_OPERATOR
					.equals(Clang.clang_getCString(Clang.clang_getTokenSpelling(translationUnit, token)))) {
				return CXChildVisitResult.CXChildVisit_Recurse;
			}

			// The operand is taken as the first direct child. A unary operator without children
			// cannot be judged and is recursed into.
			List<CXCursor> children = ClangUtils.getDirectChildren(cursor);

			if (children.isEmpty()) {
				return CXChildVisitResult.CXChildVisit_Recurse;

			}

			CXCursor child = children.get(0);

			// Only an operand cursor of kind CXCursor_FirstExpr whose type kind is exactly
			// CXType_Int qualifies. Any other kind or type, for example an unsigned int operand,
			// leads to recursion without a finding.
			if (Clang.clang_getCursorKind(child) != CXCursorKind.CXCursor_FirstExpr
					|| Clang.clang_getCursorType(child).getKind() != CXTypeKind.CXType_Int) {

				return CXChildVisitResult.CXChildVisit_Recurse;
			}

			Optional<CheckTextRegionLocation> cursorLocation = ClangUtils.createTextRegionLocation(cursor);

			// Once the operator is confirmed, Continue skips this cursor's children, so a ~ nested
			// inside the operand is not visited again. This also happens when no location can be
			// built.
			if (!cursorLocation.isPresent()) {
				return CXChildVisitResult.CXChildVisit_Continue;
			}

			// A finding needs the operand's source text. If that text cannot be extracted, nothing
			// is reported. The text is shortened with a limit of 8 and an ellipsis marker.
			ClangUtils.getCompleteNodeText(child, fileText).ifPresent(nameOrExpression -> {
				reportFinding(cursorLocation.get(),
						"Finding: Must not use ~ on signed int " + StringUtils.truncate(nameOrExpression, 8, "..."));
			});

			return CXChildVisitResult.CXChildVisit_Continue;
		}

	}
}
