/*
 * Stand-in for the SWIG-generated Java bindings of libclang (package eu.galriro.clang), which no Maven
 * Central artifact serves. It hands each call on to libclang's C API (clang-c/Index.h) through JNA; libclang
 * itself comes from the system (Debian's libclang1-NN).
 */
package eu.galriro.clang;

/** A libclang token. */
public class CXToken {

	/** The CXToken. */
	final LibClang.CXTokenValue value;

	/** Constructor. */
	CXToken(LibClang.CXTokenValue value) {
		this.value = value;
	}
}
