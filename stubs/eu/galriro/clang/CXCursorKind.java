/*
 * Stand-in for the SWIG-generated Java bindings of libclang (package eu.galriro.clang), which no Maven
 * Central artifact serves. It hands each call on to libclang's C API (clang-c/Index.h) through JNA; libclang
 * itself comes from the system (Debian's libclang1-NN).
 */
package eu.galriro.clang;

/** The kinds of libclang cursors that the project uses. */
public enum CXCursorKind {

	/** An expression not otherwise classified (first expression kind, CXCursor_UnexposedExpr). */
	CXCursor_FirstExpr(100),

	/** A reference to a declaration. */
	CXCursor_DeclRefExpr(101),

	/** A call. */
	CXCursor_CallExpr(103),

	/** A unary operator. */
	CXCursor_UnaryOperator(112),

	/** A binary operator. */
	CXCursor_BinaryOperator(114),

	/** A compound assignment operator. */
	CXCursor_CompoundAssignOperator(115),

	/** Any other kind: one that the project does not use. */
	CXCursor_Other(-1);

	/** All kinds (values() copies its array on each call). */
	private static final CXCursorKind[] KINDS = values();

	/** The value in libclang's C API (-1 for {@link #CXCursor_Other}). */
	private final int value;

	/** Constructor. */
	CXCursorKind(int value) {
		this.value = value;
	}

	/** Returns the kind of the C API's value, {@link #CXCursor_Other} for a kind that is not named here. */
	static CXCursorKind fromValue(int value) {
		for (CXCursorKind kind : KINDS) {
			if (kind.value == value) {
				return kind;
			}
		}
		return CXCursor_Other;
	}
}
