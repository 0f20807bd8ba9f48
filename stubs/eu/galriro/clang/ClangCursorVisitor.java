/*
 * Stand-in for the SWIG-generated Java bindings of libclang (package eu.galriro.clang), which no Maven
 * Central artifact serves. It hands each call on to libclang's C API (clang-c/Index.h) through JNA; libclang
 * itself comes from the system (Debian's libclang1-NN).
 */
package eu.galriro.clang;

/** Callback for the traversal of cursors (a SWIG director class in the real bindings). */
public abstract class ClangCursorVisitor {

	/** Visits a cursor with its parent and tells how to go on. */
	public abstract CXChildVisitResult visit(CXCursor cursor, CXCursor parent);
}
