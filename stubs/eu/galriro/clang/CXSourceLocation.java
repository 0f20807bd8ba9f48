/*
 * Stand-in for the SWIG-generated Java bindings of libclang (package eu.galriro.clang), which no Maven
 * Central artifact serves. It hands each call on to libclang's C API (clang-c/Index.h) through JNA; libclang
 * itself comes from the system (Debian's libclang1-NN).
 */
package eu.galriro.clang;

import com.sun.jna.ptr.IntByReference;

/**
 * A libclang source location, resolved to its file location (where a macro argument is written or a macro is
 * expanded): the offset in characters of the main file's text and the line.
 */
public class CXSourceLocation {

	/** The CXSourceLocation. */
	final LibClang.CXSourceLocationValue value;

	/** The translation unit of the location. */
	private final SWIGTYPE_p_CXTranslationUnitImpl translationUnit;

	/** Constructor. */
	CXSourceLocation(LibClang.CXSourceLocationValue value, SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		this.value = value;
		this.translationUnit = translationUnit;
	}

	/** Returns the offset of the location in its file. */
	public long getOffset() {
		IntByReference offset = new IntByReference();
		LibClang.get().clang_getFileLocation(value, null, null, null, offset);
		return translationUnit.toCharOffset(Integer.toUnsignedLong(offset.getValue()));
	}

	/** Returns the 1-based line of the location. */
	public long getLine() {
		IntByReference line = new IntByReference();
		LibClang.get().clang_getFileLocation(value, null, line, null, null);
		return Integer.toUnsignedLong(line.getValue());
	}
}
