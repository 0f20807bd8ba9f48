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
import eu.galriro.check.util.clang.ClangUtils;
import eu.galriro.check.util.clang.misra.EEssentialType;
import eu.galriro.check.util.clang.visitors.FindingCollectingClangCursorVisitorBase;
import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXCursorKind;
import eu.galriro.clang.CXType;
import eu.galriro.clang.Clang;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Check for composite expressions that are assigned to objects or parameters of a wider essential type.
 */
@Check(name = "Don't assign to wider essential type", description = "" +
		"Do not assign the result of an expression to a wider essential type.\n" +
		"* MISRA C:2012, 10.6 - The value of a composite expression shall not be assigned to an object with wider essential type\n", groupName = "Embedded Software", defaultEnablement = EFindingEnablement.YELLOW, languages = {
				ELanguage.CPP }, parameters = {ECheckParameter.CLANG})
@CheckRuleset(ruleId = "10.6", ruleset = ERuleset.MISRA)
public class CompositeExpressionAssignmentTypeCheck extends ClangCursorVisitorCheckBase {

	private static final Logger LOGGER = LogManager.getLogger();

	// Type spelling that marks compiler builtin functions, whose calls are not checked.
	private static final String CLANG_BUILTIN_FN_TYPE = "<builtin fn type>";

	@Override
	public void execute() throws CheckException {
		if (CppLanguageFeatureParser.isCpp(context.getUniformPath(), context.getTokens(ECodeViewOption.UNFILTERED))) {
			// The check only supports C.
			return;
		}

		super.execute();
	}

	@Override
	protected FindingCollectingClangCursorVisitorBase createVisitor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
			String uniformPath, String fileText) {
		return new CompositeExpressionAssignmentTypeCheckVisitor(translationUnit, uniformPath, fileText);
	}

	private static class CompositeExpressionAssignmentTypeCheckVisitor extends FindingCollectingClangCursorVisitorBase {

		private CompositeExpressionAssignmentTypeCheckVisitor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
				String uniformPath, String fileText) {
			super(translationUnit, uniformPath, fileText);
		}

		@Override
		public CXChildVisitResult visit(CXCursor cursor, CXCursor parent) {
			// Each finder returns early unless the cursor has its kind. Recursion always
			// continues, so assignments and calls nested inside other expressions are found.
			findAssignmentToWiderType(cursor);
			findCallWithWiderParameterType(cursor);

			return CXChildVisitResult.CXChildVisit_Recurse;
		}

		/**
		 * MISRA C:2012 - 10.6: "The value of a composite expression shall not be assigned to an object with wider
		 * essential type." This rule can be violated by assigning a composite expression value to a wider-typed object
		 * in a function call; this is checked here.
		 */
		private void findCallWithWiderParameterType(CXCursor cursor) {
			if (Clang.clang_getCursorKind(cursor) != CXCursorKind.CXCursor_CallExpr) {
				return;
			}

			// The first direct child is the callee expression, and the remaining children are the
			// actual arguments in order.
			List<CXCursor> children = ClangUtils.getDirectChildren(cursor);
			if (children.isEmpty()) {
				return;
			}

			Optional<CXType> resolvedFunctionType = resolveFunctionType(children.get(0));
			// With only the callee present, this view is empty and the call is skipped below.
			List<CXCursor> actualParameters = children.subList(1, children.size());
			if (!resolvedFunctionType.isPresent() ||
					CLANG_BUILTIN_FN_TYPE.equals(Clang.clang_getCString(Clang.clang_getTypeSpelling(resolvedFunctionType.get())))) {
				// Skip calls whose function type is unknown or a builtin function type.
				return;
			}

			if (actualParameters.isEmpty()) {
				return;
			}

			// libclang returns -1 for a non-function type. That value fails the count comparison,
			// so the call is skipped with a warning.
			int numFormalParameters = Clang.clang_getNumArgTypes(resolvedFunctionType.get());
			if (!checkNumberOfParametersMatch(cursor, actualParameters, numFormalParameters)) {
				return;
			}

			List<Integer> parameterIndicesWithWiderType = getParameterIndicesWithWiderType(resolvedFunctionType.get(),
					actualParameters, numFormalParameters);
			if (parameterIndicesWithWiderType.isEmpty()) {
				return;
			}

			String message = buildParameterFindingMessage(parameterIndicesWithWiderType);
			Optional<CheckTextRegionLocation> cursorLocation = ClangUtils.createTextRegionLocation(cursor);
			cursorLocation.ifPresent(textRegionLocation -> reportFinding(textRegionLocation, message));
		}

		/**
		 * Checks whether the number of actual parameters matches the number of formal parameters. If it does not, a
		 * warning message is logged and the call is skipped.
		 */
		private boolean checkNumberOfParametersMatch(CXCursor cursor, List<CXCursor> actualParameters,
				int numFormalParameters) {

			// No warning is logged here, even when the call passes arguments.
			if (numFormalParameters == 0) {
				// Skip parameterless function calls.
				return false;
			}

			// Variadic calls end up here as well. printf(fmt, a, b) has 1 formal and 3 actual
			// parameters, so it is skipped with a warning.
			if (actualParameters.size() != numFormalParameters) {
				String startLine = ClangUtils.createTextRegionLocation(cursor).map(loc -> String.valueOf(loc.rawStartLine))
						.orElse("?");
				LOGGER.warn("Found inconsistent number of parameters in function call in " + uniformPath + ":"
						+ startLine + " " + numFormalParameters + " vs " + actualParameters.size());
				return false;
			}

			return true;
		}

		/**
		 * Returns the indices of the actual parameters of the given function that have a narrower essential type than
		 * the formal parameter.
		 */
		private static List<Integer> getParameterIndicesWithWiderType(CXType resolvedFunctionType,
				List<CXCursor> actualParameters, int numFormalParameters) {

			// Sized for the worst case, in which every parameter is reported.
			List<Integer> parameterIndicesWithWiderType = new ArrayList<>(numFormalParameters);

			for (int i = 0; i < actualParameters.size(); i++) {
				// Index i is valid for clang_getArgType because the counts were checked to be
				// equal. Typedefs are resolved so the essential type comes from the underlying
				// type.
				CXType formalParameterType = ClangUtils.resolveTypedefs(Clang.clang_getArgType(resolvedFunctionType, i));
				if (formalParameterIsEssentiallyWiderThanActualParameter(formalParameterType, actualParameters.get(i))) {
					parameterIndicesWithWiderType.add(i);
				}
			}

			return parameterIndicesWithWiderType;
		}

		private static boolean formalParameterIsEssentiallyWiderThanActualParameter(CXType formalParameterType,
				CXCursor actualParameter) {

			Optional<EEssentialType> formalParameterEssentialType = EEssentialType.fromClangResolvedType(formalParameterType);
			Optional<EEssentialType> actualParameterEssentialType = EEssentialType.getEssentialTypeOfCursor(actualParameter);
			// A parameter whose essential type is unknown on either side is never reported.
			return formalParameterEssentialType.isPresent() && actualParameterEssentialType.isPresent()
					&& formalParameterEssentialType.get().isWiderThan(actualParameterEssentialType.get());
		}

		private static String buildParameterFindingMessage(List<Integer> findingIndices) {
			// Indices are shown 1-based, so indices [0, 2] are listed as "1, 3".
			return StringUtils.pluralize("Assignment to wider essential parameter type in parameter", findingIndices.size())
					+ " " + findingIndices.stream().map(x -> String.valueOf(x + 1)).collect(Collectors.joining(", "));
		}

		/**
		 * Get the function type of the function referenced by the given cursor. Robustly returns {@link
		 * Optional#empty} if the type could not be determined.
		 */
		private static Optional<CXType> resolveFunctionType(CXCursor functionCallNameCursor) {
			CXCursor functionNameCursor = CollectionUtils.getAny(ClangUtils.findChildrenWithKindRecursively(functionCallNameCursor,
					CXCursorKind.CXCursor_DeclRefExpr));
			// No DeclRefExpr below the callee means the function type is unknown.
			if (functionNameCursor == null) {
				return Optional.empty();
			}
			return Optional.of(ClangUtils.resolveTypedefs(Clang.clang_getCursorType(functionNameCursor)));
		}

		/**
		 * MISRA C:2012 - 10.6: "The value of a composite expression shall not be assigned to an object with wider
		 * essential type." This checks plain assignments.
		 */
		private void findAssignmentToWiderType(CXCursor cursor) {
			// Only plain "=" is handled here, so compound assignments such as += are not. An
			// operator text that cannot be determined also fails this comparison.
			if (Clang.clang_getCursorKind(cursor) != CXCursorKind.CXCursor_BinaryOperator
					|| !ClangUtils.getOperatorText(cursor, fileText).equals(Optional.of("="))) {
				return;
			}

			List<CXCursor> children = ClangUtils.getDirectChildren(cursor);

			// An assignment is expected to have exactly two direct children, the target first and
			// the value second.
			CXCursor lhs = children.get(0);
			CXCursor rhs = children.get(1);

			// Only values for which isCompositeExpression holds are checked. Plain copies are
			// never reported.
			if (!isCompositeExpression(rhs)) {
				return;
			}

			Optional<EEssentialType> lhsEssentialType = EEssentialType.getEssentialTypeOfCursor(lhs);
			Optional<EEssentialType> rhsEssentialType = EEssentialType.getEssentialTypeOfCursor(rhs);

			// Nothing is reported when either essential type is unknown.
			if (lhsEssentialType.isPresent() && rhsEssentialType.isPresent()
					&& lhsEssentialType.get().isWiderThan(rhsEssentialType.get())) {

				Optional<CheckTextRegionLocation> cursorLocation = ClangUtils.createTextRegionLocation(cursor);
				Optional<String> nameOrExpression = ClangUtils.getCompleteNodeText(lhs, fileText);

				// The finding is silently dropped if the location or the target text is
				// unavailable.
				if (cursorLocation.isPresent() && nameOrExpression.isPresent()) {
					reportFinding(cursorLocation.get(), "Assignment to wider essential type "
							+ StringUtils.truncate(nameOrExpression.get(), 8, "..."));
				}
			}
		}

		/**
		 * Checks whether {@code cursor} is a composite expression (MISRA C:2012 - 10.6), i.e. whether it contains a
		 * binary operator.
		 */
		private static boolean isCompositeExpression(CXCursor cursor) {
			// Any BinaryOperator found by the recursive search counts, including comparisons and
			// nested assignments. Conditional or unary operators on their own do not.
			return !ClangUtils.findChildrenWithKindRecursively(cursor, CXCursorKind.CXCursor_BinaryOperator).isEmpty();
		}
	}
}
