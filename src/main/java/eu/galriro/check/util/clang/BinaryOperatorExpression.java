package eu.galriro.check.util.clang;

import eu.galriro.check.util.clang.misra.EEssentialType;
import eu.galriro.clang.CXCursor;

import java.util.List;
import java.util.Optional;

/**
 * A binary operator expression with its operator and the essential types of its operands.
 */
public final class BinaryOperatorExpression {

	/** The cursor of the expression. */
	public final CXCursor binaryExpressionCursor;

	/** The operator text. */
	public final String operator;

	/** The essential type of the left operand. */
	public final EEssentialType leftHandOperandEssentialType;

	/** The essential type of the right operand. */
	public final EEssentialType rightHandOperandEssentialType;

	/** Constructor. */
	private BinaryOperatorExpression(CXCursor binaryExpressionCursor, String operator,
			EEssentialType leftHandOperandEssentialType, EEssentialType rightHandOperandEssentialType) {
		this.binaryExpressionCursor = binaryExpressionCursor;
		this.operator = operator;
		this.leftHandOperandEssentialType = leftHandOperandEssentialType;
		this.rightHandOperandEssentialType = rightHandOperandEssentialType;
	}

	/**
	 * Creates the expression for a binary operator cursor; empty if the operator or an operand's essential type cannot
	 * be determined.
	 */
	public static Optional<BinaryOperatorExpression> createFromCursor(CXCursor cursor, String fileText) {
		List<CXCursor> operands = ClangUtils.getDirectChildren(cursor);
		if (operands.size() != 2) {
			return Optional.empty();
		}
		Optional<String> operator = ClangUtils.getOperatorText(cursor, fileText);
		Optional<EEssentialType> left = EEssentialType.getEssentialTypeOfCursor(operands.get(0));
		Optional<EEssentialType> right = EEssentialType.getEssentialTypeOfCursor(operands.get(1));
		if (operator.isEmpty() || left.isEmpty() || right.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(new BinaryOperatorExpression(cursor, operator.get(), left.get(), right.get()));
	}
}
