package eu.galriro.check.util.clang.misra;

import eu.galriro.check.util.clang.ClangUtils;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXCursorKind;
import eu.galriro.clang.CXType;
import eu.galriro.clang.Clang;

import java.util.List;
import java.util.Optional;

/**
 * The essential types of MISRA C:2012 with their category and size (in bits, for the usual data model).
 */
public enum EEssentialType {

	/** bool. */
	BOOLEAN(EEssentialTypeCategory.BOOLEAN, 1),

	/** Plain char. */
	CHAR(EEssentialTypeCategory.CHARACTER, 8),

	/** signed char. */
	SIGNED_CHAR(EEssentialTypeCategory.SIGNED, 8),

	/** short. */
	SHORT(EEssentialTypeCategory.SIGNED, 16),

	/** int. */
	INT(EEssentialTypeCategory.SIGNED, 32),

	/** long. */
	LONG(EEssentialTypeCategory.SIGNED, 64),

	/** long long. */
	LONG_LONG(EEssentialTypeCategory.SIGNED, 64),

	/** unsigned char. */
	UNSIGNED_CHAR(EEssentialTypeCategory.UNSIGNED, 8),

	/** unsigned short. */
	UNSIGNED_SHORT(EEssentialTypeCategory.UNSIGNED, 16),

	/** unsigned int. */
	UNSIGNED_INT(EEssentialTypeCategory.UNSIGNED, 32),

	/** unsigned long. */
	UNSIGNED_LONG(EEssentialTypeCategory.UNSIGNED, 64),

	/** unsigned long long. */
	UNSIGNED_LONG_LONG(EEssentialTypeCategory.UNSIGNED, 64),

	/** An enum type. */
	ENUM(EEssentialTypeCategory.ENUM, 32),

	/** float. */
	FLOAT(EEssentialTypeCategory.FLOATING, 32),

	/** double. */
	DOUBLE(EEssentialTypeCategory.FLOATING, 64),

	/** long double. */
	LONG_DOUBLE(EEssentialTypeCategory.FLOATING, 128);

	/** The category. */
	private final EEssentialTypeCategory category;

	/** The size in bits. */
	private final int size;

	/** Constructor. */
	EEssentialType(EEssentialTypeCategory category, int size) {
		this.category = category;
		this.size = size;
	}

	/** Returns the category. */
	public EEssentialTypeCategory getCategory() {
		return category;
	}

	/** Returns whether this type is wider (has more bits) than the other. */
	public boolean isWiderThan(EEssentialType other) {
		return size > other.size;
	}

	/** Returns the essential type of a clang type whose typedefs are resolved, if it is an arithmetic type. */
	public static Optional<EEssentialType> fromClangResolvedType(CXType type) {
		switch (type.getKind()) {
		case CXType_Bool:
			return Optional.of(BOOLEAN);
		case CXType_Char_S:
		case CXType_Char_U:
			return Optional.of(CHAR);
		case CXType_SChar:
			return Optional.of(SIGNED_CHAR);
		case CXType_Short:
			return Optional.of(SHORT);
		case CXType_Int:
			return Optional.of(INT);
		case CXType_Long:
			return Optional.of(LONG);
		case CXType_LongLong:
			return Optional.of(LONG_LONG);
		case CXType_UChar:
			return Optional.of(UNSIGNED_CHAR);
		case CXType_UShort:
			return Optional.of(UNSIGNED_SHORT);
		case CXType_UInt:
			return Optional.of(UNSIGNED_INT);
		case CXType_ULong:
			return Optional.of(UNSIGNED_LONG);
		case CXType_ULongLong:
			return Optional.of(UNSIGNED_LONG_LONG);
		case CXType_Enum:
			return Optional.of(ENUM);
		case CXType_Float:
			return Optional.of(FLOAT);
		case CXType_Double:
			return Optional.of(DOUBLE);
		case CXType_LongDouble:
			return Optional.of(LONG_DOUBLE);
		default:
			return Optional.empty();
		}
	}

	/**
	 * Returns the essential type of the expression of the cursor: its type with typedefs resolved, before the
	 * implicit conversions (which libclang shows as unexposed expressions around the converted expression).
	 */
	public static Optional<EEssentialType> getEssentialTypeOfCursor(CXCursor cursor) {
		CXCursor expression = cursor;
		while (Clang.clang_getCursorKind(expression) == CXCursorKind.CXCursor_FirstExpr) {
			List<CXCursor> children = ClangUtils.getDirectChildren(expression);
			if (children.size() != 1) {
				break;
			}
			expression = children.get(0);
		}
		return fromClangResolvedType(ClangUtils.resolveTypedefs(Clang.clang_getCursorType(expression)));
	}
}
