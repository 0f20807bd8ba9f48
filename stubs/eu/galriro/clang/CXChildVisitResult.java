/*
 * Stand-in for the SWIG-generated Java bindings of libclang (package eu.galriro.clang), which no Maven
 * Central artifact serves. Only the members that the project calls are declared; every native call throws
 * UnsupportedOperationException because the native library is not available.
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
