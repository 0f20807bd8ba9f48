/*
 * Stand-in for the SWIG-generated Java bindings of libclang (package eu.galriro.clang), which no Maven
 * Central artifact serves. It hands each call on to libclang's C API (clang-c/Index.h) through JNA; libclang
 * itself comes from the system (Debian's libclang1-NN).
 */
package eu.galriro.clang;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/** The libclang functions that the project calls. */
public final class Clang {

	/** The visits running on each thread, innermost first (visitors may visit again while they are called). */
	private static final ThreadLocal<Deque<Visit>> VISITS = ThreadLocal.withInitial(ArrayDeque::new);

	/** The one native callback of all visits: it hands each cursor to the innermost visit of its thread. */
	private static final LibClang.ICXCursorVisitor CALLBACK = (cursor, parent, clientData) -> VISITS.get().peek()
			.visit(cursor, parent);

	/** No instances. */
	private Clang() {
	}

	/**
	 * Parses the given content as the file with the given name into a translation unit (the file is not read from
	 * disk; the language follows from the name's extension).
	 */
	public static SWIGTYPE_p_CXTranslationUnitImpl parseTranslationUnit(String fileName, String content) {
		LibClang.ILibClang library = LibClang.get();
		byte[] utf8 = content.getBytes(StandardCharsets.UTF_8);
		Memory contents = new Memory(Math.max(1, utf8.length));
		contents.write(0, utf8, 0, utf8.length);
		LibClang.CXUnsavedFile[] unsavedFiles = (LibClang.CXUnsavedFile[]) new LibClang.CXUnsavedFile().toArray(1);
		unsavedFiles[0].Filename = fileName;
		unsavedFiles[0].Contents = contents;
		unsavedFiles[0].Length = new NativeLong(utf8.length);

		Pointer index = library.clang_createIndex(0, 0);
		// creating an index switches libclang's crash recovery on: its signal handlers would take the signals that
		// the Java VM uses itself
		library.clang_toggleCrashRecovery(0);
		Pointer translationUnit = library.clang_parseTranslationUnit(index, fileName, new String[0], 0, unsavedFiles,
				1, 0);
		if (translationUnit == null) {
			library.clang_disposeIndex(index);
			throw new IllegalStateException("libclang could not parse " + fileName);
		}
		return new SWIGTYPE_p_CXTranslationUnitImpl(index, translationUnit, content, utf8);
	}

	/** Frees the translation unit. */
	public static void clang_disposeTranslationUnit(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		LibClang.get().clang_disposeTranslationUnit(translationUnit.translationUnit);
		LibClang.get().clang_disposeIndex(translationUnit.index);
	}

	/** Returns the root cursor of the translation unit. */
	public static CXCursor clang_getTranslationUnitCursor(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		return new CXCursor(LibClang.get().clang_getTranslationUnitCursor(translationUnit.translationUnit),
				translationUnit);
	}

	/**
	 * Visits the children of the cursor; returns non-zero if the visitor stopped the traversal. An exception that
	 * the visitor throws stops the traversal and is thrown here.
	 */
	public static long clang_visitChildren(CXCursor parent, ClangCursorVisitor visitor) {
		Visit visit = new Visit(visitor, parent.translationUnit);
		VISITS.get().push(visit);
		int result;
		try {
			result = LibClang.get().clang_visitChildren(parent.value, CALLBACK, null);
		} finally {
			VISITS.get().pop();
		}
		if (visit.failure instanceof RuntimeException) {
			throw (RuntimeException) visit.failure;
		}
		if (visit.failure instanceof Error) {
			throw (Error) visit.failure;
		}
		return result;
	}

	/** Returns the kind of the cursor. */
	public static CXCursorKind clang_getCursorKind(CXCursor cursor) {
		return CXCursorKind.fromValue(LibClang.get().clang_getCursorKind(cursor.value));
	}

	/** Returns the type of the cursor. */
	public static CXType clang_getCursorType(CXCursor cursor) {
		return new CXType(LibClang.get().clang_getCursorType(cursor.value));
	}

	/** Returns the canonical type (typedefs resolved). */
	public static CXType clang_getCanonicalType(CXType type) {
		return new CXType(LibClang.get().clang_getCanonicalType(type.value));
	}

	/** Returns the location of the cursor. */
	public static CXSourceLocation clang_getCursorLocation(CXCursor cursor) {
		return new CXSourceLocation(LibClang.get().clang_getCursorLocation(cursor.value), cursor.translationUnit);
	}

	/** Returns the source range of the cursor. */
	public static CXSourceRange clang_getCursorExtent(CXCursor cursor) {
		return new CXSourceRange(LibClang.get().clang_getCursorExtent(cursor.value), cursor.translationUnit);
	}

	/** Returns the start of the range. */
	public static CXSourceLocation clang_getRangeStart(CXSourceRange range) {
		return new CXSourceLocation(LibClang.get().clang_getRangeStart(range.value), range.translationUnit);
	}

	/** Returns the end of the range. */
	public static CXSourceLocation clang_getRangeEnd(CXSourceRange range) {
		return new CXSourceLocation(LibClang.get().clang_getRangeEnd(range.value), range.translationUnit);
	}

	/** Returns the token at the location, or null. */
	public static CXToken clang_getToken(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
			CXSourceLocation location) {
		Pointer token = LibClang.get().clang_getToken(translationUnit.translationUnit, location.value);
		if (token == null) {
			return null;
		}
		LibClang.CXTokenValue value = LibClang.CXTokenValue.copyOf(token);
		LibClang.get().clang_disposeTokens(translationUnit.translationUnit, token, 1);
		return new CXToken(value);
	}

	/** Returns the spelling of the token. */
	public static CXString clang_getTokenSpelling(SWIGTYPE_p_CXTranslationUnitImpl translationUnit, CXToken token) {
		return toJava(LibClang.get().clang_getTokenSpelling(translationUnit.translationUnit, token.value));
	}

	/** Returns the spelling of the type. */
	public static CXString clang_getTypeSpelling(CXType type) {
		return toJava(LibClang.get().clang_getTypeSpelling(type.value));
	}

	/** Returns the Java string of the clang string. */
	public static String clang_getCString(CXString string) {
		return string.text;
	}

	/** Returns the number of parameters of the function type. */
	public static int clang_getNumArgTypes(CXType functionType) {
		return LibClang.get().clang_getNumArgTypes(functionType.value);
	}

	/** Returns the type of the parameter with the index. */
	public static CXType clang_getArgType(CXType functionType, long index) {
		return new CXType(LibClang.get().clang_getArgType(functionType.value, (int) index));
	}

	/** Copies the text of the libclang string and disposes it. */
	private static CXString toJava(LibClang.CXStringValue string) {
		try {
			return new CXString(LibClang.get().clang_getCString(string));
		} finally {
			LibClang.get().clang_disposeString(string);
		}
	}

	/** One running visit: the visitor, the translation unit of its cursors and what the visitor threw. */
	private static class Visit {

		/** The visitor. */
		private final ClangCursorVisitor visitor;

		/** The translation unit of the visited cursors. */
		private final SWIGTYPE_p_CXTranslationUnitImpl translationUnit;

		/** The exception or error that the visitor threw, null if none. */
		private Throwable failure;

		/** Constructor. */
		private Visit(ClangCursorVisitor visitor, SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
			this.visitor = visitor;
			this.translationUnit = translationUnit;
		}

		/**
		 * Hands the cursor to the visitor and answers its CXChildVisitResult (the C API's values are the constants'
		 * ordinals); a throwing visitor stops the traversal.
		 */
		private int visit(LibClang.CXCursorValue cursor, LibClang.CXCursorValue parent) {
			try {
				return visitor.visit(new CXCursor(cursor.copy(), translationUnit),
						new CXCursor(parent.copy(), translationUnit)).ordinal();
			} catch (RuntimeException | Error e) {
				failure = e;
				return CXChildVisitResult.CXChildVisit_Break.ordinal();
			}
		}
	}
}
