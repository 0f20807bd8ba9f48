/*
 * Stand-in for the SWIG-generated Java bindings of libclang (package eu.galriro.clang), which no Maven
 * Central artifact serves. It hands each call on to libclang's C API (clang-c/Index.h) through JNA; libclang
 * itself comes from the system (Debian's libclang1-NN).
 */
package eu.galriro.clang;

/** A libclang type. */
public class CXType {

	/** The CXType. */
	final LibClang.CXTypeValue value;

	/** Constructor. */
	CXType(LibClang.CXTypeValue value) {
		this.value = value;
	}

	/** Returns the kind of the type. */
	public CXTypeKind getKind() {
		return CXTypeKind.fromValue(value.kind);
	}
}
