/*
 * Stand-in for the SWIG-generated Java bindings of libclang (package eu.galriro.clang), which no Maven
 * Central artifact serves. It hands each call on to libclang's C API (clang-c/Index.h) through JNA; libclang
 * itself comes from the system (Debian's libclang1-NN).
 */
package eu.galriro.clang;

import com.sun.jna.Pointer;

/** Handle of a libclang translation unit, with the index that holds it and the text of its main file. */
public class SWIGTYPE_p_CXTranslationUnitImpl {

	/** The CXIndex that the translation unit was parsed in. */
	final Pointer index;

	/** The CXTranslationUnit. */
	final Pointer translationUnit;

	/**
	 * The character offset of each byte offset of the main file's UTF-8 text (one more than the byte count), null if
	 * the text is ASCII and the offsets are the same.
	 */
	private final int[] byteToCharOffset;

	/** Constructor. */
	SWIGTYPE_p_CXTranslationUnitImpl(Pointer index, Pointer translationUnit, String content, byte[] utf8) {
		this.index = index;
		this.translationUnit = translationUnit;
		if (utf8.length == content.length()) {
			byteToCharOffset = null;
			return;
		}
		byteToCharOffset = new int[utf8.length + 1];
		int byteOffset = 0;
		for (int charOffset = 0; charOffset < content.length(); charOffset += Character.charCount(
				content.codePointAt(charOffset))) {
			int codePoint = content.codePointAt(charOffset);
			// an unpaired surrogate is encoded as one byte ('?')
			int length = codePoint < 0x80 || (codePoint >= 0xD800 && codePoint <= 0xDFFF) ? 1
					: codePoint < 0x800 ? 2 : codePoint < 0x10000 ? 3 : 4;
			for (int i = 0; i < length && byteOffset < utf8.length; i++) {
				byteToCharOffset[byteOffset++] = charOffset;
			}
		}
		byteToCharOffset[utf8.length] = content.length();
	}

	/** Returns the character offset in the main file's text of the byte offset that libclang reports. */
	long toCharOffset(long byteOffset) {
		if (byteToCharOffset == null || byteOffset < 0 || byteOffset >= byteToCharOffset.length) {
			return byteOffset;
		}
		return byteToCharOffset[(int) byteOffset];
	}
}
