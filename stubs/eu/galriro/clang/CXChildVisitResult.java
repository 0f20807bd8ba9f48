/*
 * Stand-in for the SWIG-generated Java bindings of libclang (package eu.galriro.clang), which no Maven
 * Central artifact serves. It hands each call on to libclang's C API (clang-c/Index.h) through JNA; libclang
 * itself comes from the system (Debian's libclang1-NN).
 */
package eu.galriro.clang;

/** What a cursor visitor asks libclang to do next. */
public enum CXChildVisitResult {

	/** Stop the traversal. */
	CXChildVisit_Break,

	/** Continue with the next sibling, skipping the children. */
	CXChildVisit_Continue,

	/** Visit the children. */
	CXChildVisit_Recurse
}
