/*
 * Stand-in for the SWIG-generated Java bindings of libclang (package eu.galriro.clang), which no Maven
 * Central artifact serves. Only the members that the project calls are declared; every native call throws
 * UnsupportedOperationException because the native library is not available.
 */
package eu.galriro.clang;

/** Callback for the traversal of cursors (a SWIG director class in the real bindings). */
public abstract class ClangCursorVisitor {

	/** Visits a cursor with its parent and tells how to go on. */
	public abstract CXChildVisitResult visit(CXCursor cursor, CXCursor parent);
}
