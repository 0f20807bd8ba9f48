/*
 * Stand-in for the SWIG-generated Java bindings of libclang (package eu.galriro.clang), which no Maven
 * Central artifact serves. Only the members that the project calls are declared; every native call throws
 * UnsupportedOperationException because the native library is not available.
 */
package eu.galriro.clang;

/** A libclang type. */
public class CXType {

	/** Constructor. */
	protected CXType() {
	}

	/** Returns the kind of the type. */
	public CXTypeKind getKind() {
		throw new UnsupportedOperationException(Clang.NOT_AVAILABLE);
	}
}
