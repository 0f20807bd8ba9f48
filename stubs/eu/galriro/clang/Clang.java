/*
 * Stand-in for the SWIG-generated Java bindings of libclang (package eu.galriro.clang), which no Maven
 * Central artifact serves. Only the members that the project calls are declared; every native call throws
 * UnsupportedOperationException because the native library is not available.
 */
package eu.galriro.clang;

/** The libclang functions that the project calls. */
public final class Clang {

	/** The message of the exceptions thrown by this stand-in. */
	static final String NOT_AVAILABLE = "The native libclang bindings are not available";

	/** No instances. */
	private Clang() {
	}

	/** Parses the given content as the file with the given name into a translation unit. */
	public static SWIGTYPE_p_CXTranslationUnitImpl parseTranslationUnit(String fileName, String content) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	/** Frees the translation unit. */
	public static void clang_disposeTranslationUnit(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	/** Returns the root cursor of the translation unit. */
	public static CXCursor clang_getTranslationUnitCursor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	/** Visits the children of the cursor. */
	public static long clang_visitChildren(CXCursor parent, ClangCursorVisitor visitor) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	/** Returns the kind of the cursor. */
	public static CXCursorKind clang_getCursorKind(CXCursor cursor) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	/** Returns the type of the cursor. */
	public static CXType clang_getCursorType(CXCursor cursor) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	/** Returns the canonical type (typedefs resolved). */
	public static CXType clang_getCanonicalType(CXType type) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	/** Returns the location of the cursor. */
	public static CXSourceLocation clang_getCursorLocation(CXCursor cursor) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	/** Returns the source range of the cursor. */
	public static CXSourceRange clang_getCursorExtent(CXCursor cursor) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	/** Returns the start of the range. */
	public static CXSourceLocation clang_getRangeStart(CXSourceRange range) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	/** Returns the end of the range. */
	public static CXSourceLocation clang_getRangeEnd(CXSourceRange range) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	/** Returns the token at the location, or null. */
	public static CXToken clang_getToken(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
			CXSourceLocation location) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	/** Returns the spelling of the token. */
	public static CXString clang_getTokenSpelling(SWIGTYPE_p_CXTranslationUnitImpl translationUnit, CXToken token) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	/** Returns the spelling of the type. */
	public static CXString clang_getTypeSpelling(CXType type) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	/** Returns the Java string of the clang string. */
	public static String clang_getCString(CXString string) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	/** Returns the number of parameters of the function type. */
	public static int clang_getNumArgTypes(CXType functionType) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	/** Returns the type of the parameter with the index. */
	public static CXType clang_getArgType(CXType functionType, long index) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}
}
