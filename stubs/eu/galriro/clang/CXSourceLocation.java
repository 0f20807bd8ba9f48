/*
 * Stand-in for the SWIG-generated Java bindings of libclang (package eu.galriro.clang), which no Maven
 * Central artifact serves. Only the members that the project calls are declared; every native call throws
 * UnsupportedOperationException because the native library is not available.
 */
package eu.galriro.clang;

/** A libclang source location (resolved to its file offset and line in this stand-in). */
public class CXSourceLocation {

	/** Constructor. */
	protected CXSourceLocation() {
	}

	/** Returns the offset of the location in its file. */
	public long getOffset() {
		throw new UnsupportedOperationException(Clang.NOT_AVAILABLE);
	}

	/** Returns the 1-based line of the location. */
	public long getLine() {
		throw new UnsupportedOperationException(Clang.NOT_AVAILABLE);
	}
}
