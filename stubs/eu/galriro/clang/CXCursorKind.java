/*
 * Stand-in for the SWIG-generated Java bindings of libclang (package eu.galriro.clang), which no Maven
 * Central artifact serves. Only the members that the project calls are declared; every native call throws
 * UnsupportedOperationException because the native library is not available.
 */
package eu.galriro.clang;

/** The kinds of libclang cursors that the project uses. */
public enum CXCursorKind {

	/** An expression not otherwise classified (first expression kind). */
	CXCursor_FirstExpr,

	/** A reference to a declaration. */
	CXCursor_DeclRefExpr,

	/** A call. */
	CXCursor_CallExpr,

	/** A unary operator. */
	CXCursor_UnaryOperator,

	/** A binary operator. */
	CXCursor_BinaryOperator,

	/** A compound assignment operator. */
	CXCursor_CompoundAssignOperator
}
