/*
 * Stand-in for the SWIG-generated Java bindings of libclang (package eu.galriro.clang), which no Maven
 * Central artifact serves. Only the members that the project calls are declared; every native call throws
 * UnsupportedOperationException because the native library is not available.
 */
package eu.galriro.clang;

/** The kinds of libclang types that the project uses. */
public enum CXTypeKind {

	/** bool. */
	CXType_Bool,

	/** char. */
	CXType_Char_S,

	/** unsigned char. */
	CXType_UChar,

	/** unsigned short. */
	CXType_UShort,

	/** unsigned int. */
	CXType_UInt,

	/** unsigned long. */
	CXType_ULong,

	/** unsigned long long. */
	CXType_ULongLong,

	/** signed char. */
	CXType_SChar,

	/** short. */
	CXType_Short,

	/** int. */
	CXType_Int,

	/** long. */
	CXType_Long,

	/** long long. */
	CXType_LongLong,

	/** float. */
	CXType_Float,

	/** double. */
	CXType_Double,

	/** long double. */
	CXType_LongDouble,

	/** An enum type. */
	CXType_Enum,

	/** A typedef. */
	CXType_Typedef,

	/** A function with prototype. */
	CXType_FunctionProto
}
