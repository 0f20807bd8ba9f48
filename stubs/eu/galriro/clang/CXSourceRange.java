/*
 * Stand-in for the SWIG-generated Java bindings of libclang (package eu.galriro.clang), which no Maven
 * Central artifact serves. It hands each call on to libclang's C API (clang-c/Index.h) through JNA; libclang
 * itself comes from the system (Debian's libclang1-NN).
 */
package eu.galriro.clang;

/** A libclang source range. */
public class CXSourceRange {

	/** The CXSourceRange. */
	final LibClang.CXSourceRangeValue value;

	/** The translation unit of the range. */
	final SWIGTYPE_p_CXTranslationUnitImpl translationUnit;

	/** Constructor. */
	CXSourceRange(LibClang.CXSourceRangeValue value, SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		this.value = value;
		this.translationUnit = translationUnit;
	}
}
