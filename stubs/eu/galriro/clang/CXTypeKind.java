/*
 * Stand-in for the SWIG-generated Java bindings of libclang (package eu.galriro.clang), which no Maven
 * Central artifact serves. It hands each call on to libclang's C API (clang-c/Index.h) through JNA; libclang
 * itself comes from the system (Debian's libclang1-NN).
 */
package eu.galriro.clang;

/** The kinds of libclang types that the project uses. */
public enum CXTypeKind {

	/** bool. */
	CXType_Bool(3),

	/** char, where it is unsigned. */
	CXType_Char_U(4),

	/** char. */
	CXType_Char_S(13),

	/** unsigned char. */
	CXType_UChar(5),

	/** unsigned short. */
	CXType_UShort(8),

	/** unsigned int. */
	CXType_UInt(9),

	/** unsigned long. */
	CXType_ULong(10),

	/** unsigned long long. */
	CXType_ULongLong(11),

	/** signed char. */
	CXType_SChar(14),

	/** short. */
	CXType_Short(16),

	/** int. */
	CXType_Int(17),

	/** long. */
	CXType_Long(18),

	/** long long. */
	CXType_LongLong(19),

	/** float. */
	CXType_Float(21),

	/** double. */
	CXType_Double(22),

	/** long double. */
	CXType_LongDouble(23),

	/** An enum type. */
	CXType_Enum(106),

	/** A typedef. */
	CXType_Typedef(107),

	/** A function with prototype. */
	CXType_FunctionProto(111),

	/** Any other kind: one that the project does not use. */
	CXType_Other(-1);

	/** All kinds (values() copies its array on each call). */
	private static final CXTypeKind[] KINDS = values();

	/** The value in libclang's C API (-1 for {@link #CXType_Other}). */
	private final int value;

	/** Constructor. */
	CXTypeKind(int value) {
		this.value = value;
	}

	/** Returns the kind of the C API's value, {@link #CXType_Other} for a kind that is not named here. */
	static CXTypeKind fromValue(int value) {
		for (CXTypeKind kind : KINDS) {
			if (kind.value == value) {
				return kind;
			}
		}
		return CXType_Other;
	}
}
