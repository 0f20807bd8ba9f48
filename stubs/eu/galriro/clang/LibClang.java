/*
 * Stand-in for the SWIG-generated Java bindings of libclang (package eu.galriro.clang), which no Maven
 * Central artifact serves. It hands each call on to libclang's C API (clang-c/Index.h) through JNA; libclang
 * itself comes from the system (Debian's libclang1-NN).
 */
package eu.galriro.clang;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The functions and structures of libclang's C API that the bindings call, and the loading of the library. */
final class LibClang {

	/** The folder that holds the folders of the installed LLVM versions (Debian: llvm-NN/lib/libclang.so.1). */
	private static final File LLVM_FOLDERS = new File("/usr/lib");

	/** Name pattern of the LLVM folders, with the major version as group 1. */
	private static final Pattern LLVM_FOLDER_PATTERN = Pattern.compile("llvm-(\\d+)");

	/** The loaded library, null before the first use. */
	private static ILibClang library;

	/** The message of the failed load, null if none failed. */
	private static String loadFailure;

	/** No instances. */
	private LibClang() {
	}

	/**
	 * Returns the library: libclang on the library path, else the newest {@code /usr/lib/llvm-NN/lib/libclang.so.1}.
	 *
	 * @throws UnsatisfiedLinkError
	 *             if libclang is not installed.
	 */
	static synchronized ILibClang get() {
		if (library != null) {
			return library;
		}
		if (loadFailure != null) {
			throw new UnsatisfiedLinkError(loadFailure);
		}
		try {
			library = Native.load("clang", ILibClang.class);
		} catch (UnsatisfiedLinkError e) {
			Optional<File> installed = findNewestDebianLibrary();
			if (installed.isEmpty()) {
				loadFailure = "libclang not found (install libclang1-14 or a newer libclang1-NN): " + e.getMessage();
				throw new UnsatisfiedLinkError(loadFailure);
			}
			library = Native.load(installed.get().getAbsolutePath(), ILibClang.class);
		}
		return library;
	}

	/** Returns the libclang of the newest LLVM version installed in the Debian layout. */
	private static Optional<File> findNewestDebianLibrary() {
		File[] folders = LLVM_FOLDERS.listFiles((folder, name) -> LLVM_FOLDER_PATTERN.matcher(name).matches());
		if (folders == null) {
			return Optional.empty();
		}
		return Arrays.stream(folders).map(folder -> new File(folder, "lib/libclang.so.1")).filter(File::isFile)
				.max(Comparator.comparingInt(LibClang::majorVersion));
	}

	/** Returns the major version of the LLVM folder that holds the library. */
	private static int majorVersion(File libraryFile) {
		Matcher matcher = LLVM_FOLDER_PATTERN.matcher(libraryFile.getParentFile().getParentFile().getName());
		matcher.matches();
		return Integer.parseInt(matcher.group(1));
	}

	/** The functions of libclang that are called. */
	interface ILibClang extends Library {

		/** clang_createIndex. */
		Pointer clang_createIndex(int excludeDeclarationsFromPch, int displayDiagnostics);

		/** clang_toggleCrashRecovery. */
		void clang_toggleCrashRecovery(int isEnabled);

		/** clang_disposeIndex. */
		void clang_disposeIndex(Pointer index);

		/** clang_parseTranslationUnit. */
		Pointer clang_parseTranslationUnit(Pointer index, String sourceFilename, String[] commandLineArgs,
				int numCommandLineArgs, CXUnsavedFile[] unsavedFiles, int numUnsavedFiles, int options);

		/** clang_disposeTranslationUnit. */
		void clang_disposeTranslationUnit(Pointer translationUnit);

		/** clang_getTranslationUnitCursor. */
		CXCursorValue clang_getTranslationUnitCursor(Pointer translationUnit);

		/** clang_visitChildren. */
		int clang_visitChildren(CXCursorValue parent, ICXCursorVisitor visitor, Pointer clientData);

		/** clang_getCursorKind. */
		int clang_getCursorKind(CXCursorValue cursor);

		/** clang_getCursorType. */
		CXTypeValue clang_getCursorType(CXCursorValue cursor);

		/** clang_getCanonicalType. */
		CXTypeValue clang_getCanonicalType(CXTypeValue type);

		/** clang_getCursorLocation. */
		CXSourceLocationValue clang_getCursorLocation(CXCursorValue cursor);

		/** clang_getCursorExtent. */
		CXSourceRangeValue clang_getCursorExtent(CXCursorValue cursor);

		/** clang_getRangeStart. */
		CXSourceLocationValue clang_getRangeStart(CXSourceRangeValue range);

		/** clang_getRangeEnd. */
		CXSourceLocationValue clang_getRangeEnd(CXSourceRangeValue range);

		/** clang_getFileLocation. */
		void clang_getFileLocation(CXSourceLocationValue location, PointerByReference file, IntByReference line,
				IntByReference column, IntByReference offset);

		/** clang_getToken. */
		Pointer clang_getToken(Pointer translationUnit, CXSourceLocationValue location);

		/** clang_disposeTokens. */
		void clang_disposeTokens(Pointer translationUnit, Pointer tokens, int numTokens);

		/** clang_getTokenSpelling. */
		CXStringValue clang_getTokenSpelling(Pointer translationUnit, CXTokenValue token);

		/** clang_getTypeSpelling. */
		CXStringValue clang_getTypeSpelling(CXTypeValue type);

		/** clang_getCString. */
		String clang_getCString(CXStringValue string);

		/** clang_disposeString. */
		void clang_disposeString(CXStringValue string);

		/** clang_getNumArgTypes. */
		int clang_getNumArgTypes(CXTypeValue type);

		/** clang_getArgType. */
		CXTypeValue clang_getArgType(CXTypeValue type, int index);
	}

	/** CXCursorVisitor: called for each visited cursor, answers a CXChildVisitResult. */
	interface ICXCursorVisitor extends Callback {

		/** Visits the cursor. */
		int invoke(CXCursorValue cursor, CXCursorValue parent, Pointer clientData);
	}

	/** CXUnsavedFile: the content of a file that is not read from disk. */
	@FieldOrder({ "Filename", "Contents", "Length" })
	public static class CXUnsavedFile extends Structure {

		/** The file name. */
		public String Filename;

		/** The content (not zero-terminated). */
		public Pointer Contents;

		/** The length of the content in bytes. */
		public NativeLong Length;
	}

	/** CXCursor, passed by value. */
	@FieldOrder({ "kind", "xdata", "data" })
	public static class CXCursorValue extends Structure implements Structure.ByValue {

		/** The cursor kind. */
		public int kind;

		/** Private data. */
		public int xdata;

		/** Private data. */
		public Pointer[] data = new Pointer[3];

		/** Returns a copy that owns its memory. */
		CXCursorValue copy() {
			CXCursorValue copy = new CXCursorValue();
			copy.kind = kind;
			copy.xdata = xdata;
			copy.data = data.clone();
			return copy;
		}
	}

	/** CXType, passed by value. */
	@FieldOrder({ "kind", "data" })
	public static class CXTypeValue extends Structure implements Structure.ByValue {

		/** The type kind. */
		public int kind;

		/** Private data. */
		public Pointer[] data = new Pointer[2];
	}

	/** CXSourceLocation, passed by value. */
	@FieldOrder({ "ptr_data", "int_data" })
	public static class CXSourceLocationValue extends Structure implements Structure.ByValue {

		/** Private data. */
		public Pointer[] ptr_data = new Pointer[2];

		/** Private data. */
		public int int_data;
	}

	/** CXSourceRange, passed by value. */
	@FieldOrder({ "ptr_data", "begin_int_data", "end_int_data" })
	public static class CXSourceRangeValue extends Structure implements Structure.ByValue {

		/** Private data. */
		public Pointer[] ptr_data = new Pointer[2];

		/** Private data. */
		public int begin_int_data;

		/** Private data. */
		public int end_int_data;
	}

	/** CXToken, passed by value. */
	@FieldOrder({ "int_data", "ptr_data" })
	public static class CXTokenValue extends Structure implements Structure.ByValue {

		/** Private data. */
		public int[] int_data = new int[4];

		/** Private data. */
		public Pointer ptr_data;

		/** Returns a copy, in memory of its own, of the token that the pointer points to. */
		static CXTokenValue copyOf(Pointer token) {
			CXTokenValue copy = new CXTokenValue();
			copy.int_data = token.getIntArray(0, 4);
			copy.ptr_data = token.getPointer(4 * 4);
			return copy;
		}
	}

	/** CXString, passed by value. */
	@FieldOrder({ "data", "private_flags" })
	public static class CXStringValue extends Structure implements Structure.ByValue {

		/** Private data. */
		public Pointer data;

		/** Private data. */
		public int private_flags;
	}
}
