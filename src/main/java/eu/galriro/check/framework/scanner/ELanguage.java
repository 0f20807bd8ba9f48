package eu.galriro.check.framework.scanner;

import java.io.File;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * The programming and text languages known to the check framework, each with the file extensions that belong to it
 * and whether its identifiers and keywords are case sensitive.
 */
public enum ELanguage {

	/** C and C++. */
	CPP(true, "cpp", "cc", "cxx", "c++", "c", "h", "hpp", "hh", "hxx", "h++", "inl", "ipp", "tpp"),

	/** Java. */
	JAVA(true, "java"),

	/** C#. */
	CS(true, "cs"),

	/** Python. */
	PYTHON(true, "py", "pyw"),

	/** JavaScript and TypeScript. */
	JAVASCRIPT(true, "js", "jsx", "mjs", "cjs", "ts", "tsx"),

	/** ABAP. */
	ABAP(false, "abap"),

	/** ABAP data dictionary objects. */
	ABAP_DDIC(false, "ddic"),

	/** ABAP core data services. */
	ABAP_CDS(false, "asddls", "ddls"),

	/** Objective-C. */
	OBJECTIVE_C(true, "m", "mm"),

	/** Xtend. */
	XTEND(true, "xtend"),

	/** Kotlin. */
	KOTLIN(true, "kt", "kts"),

	/** Visual Basic. */
	VB(false, "vb", "bas", "frm", "cls"),

	/** Swift. */
	SWIFT(true, "swift"),

	/** OpenCL. */
	OPEN_CL(true, "cl"),

	/** IEC 61131-3 structured text. */
	IEC61131(false, "st", "iecst"),

	/** Groovy. */
	GROOVY(true, "groovy", "gradle"),

	/** Gosu. */
	GOSU(true, "gs", "gsx", "gst"),

	/** Plain text. */
	TEXT(true, "txt"),

	/** Rust. */
	RUST(true, "rs"),

	/** PHP. */
	PHP(false, "php", "php3", "php4", "php5", "phtml"),

	/** OScript. */
	OSCRIPT(false, "os", "osx"),

	/** Files treated line by line. */
	LINE(true),

	/** Delphi / Object Pascal. */
	DELPHI(false, "pas", "dpr", "dpk"),

	/** Ada. */
	ADA(false, "ada", "adb", "ads"),

	/** Transact-SQL. */
	TSQL(false, "tsql"),

	/** SAP HANA SQLScript. */
	SQLSCRIPT(false, "hdbprocedure", "hdbfunction", "sqlscript"),

	/** Simulink models. */
	SIMULINK(true, "mdl", "slx"),

	/** Ruby. */
	RUBY(true, "rb"),

	/** Oracle PL/SQL. */
	PLSQL(false, "sql", "pls", "pks", "pkb", "plsql"),

	/** OCaml. */
	OCAML(true, "ml", "mli"),

	/** Matlab. */
	MATLAB(true),

	/** Fortran. */
	FORTRAN(false, "f", "for", "f77", "f90", "f95", "f03", "f08"),

	/** COBOL. */
	COBOL(false, "cbl", "cob", "cpy"),

	/** The contents of Javadoc comments. */
	JAVADOC(true),

	/** SAP HANA views. */
	HANA_VIEW(true, "calculationview", "analyticview", "attributeview"),

	/** XML. */
	XML(true, "xml"),

	/** PL/I. */
	PL1(false, "pli", "pl1"),

	/** Natural language test descriptions. */
	NL_TESTS(false),

	/** Natural language requirements. */
	NL_REQUIREMENTS(false),

	/** Text files that carry markup. */
	MTEXT(true, "md", "mtext"),

	/** JPL. */
	JPL(false, "jpl");

	/** Whether the language is case sensitive. */
	private final boolean caseSensitive;

	/** The file extensions (without dot, lower case) of this language. */
	private final String[] fileExtensions;

	/** Constructor. */
	ELanguage(boolean caseSensitive, String... fileExtensions) {
		this.caseSensitive = caseSensitive;
		this.fileExtensions = fileExtensions;
	}

	/** Returns whether identifiers and keywords of this language are case sensitive. */
	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	/** Returns a copy of the file extensions (without leading dot) of this language. */
	public String[] getFileExtensions() {
		return fileExtensions.clone();
	}

	/**
	 * Creates a token of this language.
	 * 
	 * @param originId
	 *            the id of the token's origin, usually the uniform path
	 */
	public IToken createToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		return new Token(type, text, offset, lineNumber, originId, this);
	}

	/**
	 * Returns the content of the given comment text without the comment delimiters of this language, e.g. the text
	 * between <code>/**</code> and <code>*&#47;</code> without the leading stars of each line.
	 */
	public String getCommentContent(String commentText) {
		String text = commentText;
		if (text.startsWith("/*")) {
			text = text.substring(text.startsWith("/**") ? 3 : 2);
			if (text.endsWith("*/")) {
				text = text.substring(0, text.length() - 2);
			}
			StringBuilder result = new StringBuilder();
			String[] lines = text.split("\r\n|\r|\n", -1);
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				String stripped = line.stripLeading();
				if (stripped.startsWith("*")) {
					line = stripped.substring(1);
				}
				if (i > 0) {
					result.append('\n');
				}
				result.append(line);
			}
			return result.toString();
		}
		for (String prefix : new String[] { "///", "//", "#", "--", "'", "*\"", "\"" }) {
			if (text.startsWith(prefix)) {
				return text.substring(prefix.length());
			}
		}
		return text;
	}

	/**
	 * Returns the first language registered for the extension of the given path, or {@link #TEXT} if no language
	 * claims it.
	 */
	public static ELanguage fromFileExtension(String path) {
		String extension = getExtension(path);
		if (extension != null) {
			for (ELanguage language : values()) {
				for (String candidate : language.fileExtensions) {
					if (candidate.equals(extension)) {
						return language;
					}
				}
			}
		}
		return TEXT;
	}

	/** Returns the language of the given path by its extension ({@link #TEXT} if none is known). */
	public static ELanguage fromPath(String path) {
		return fromFileExtension(path);
	}

	/** Returns the language of the given file by its extension ({@link #TEXT} if none is known). */
	public static ELanguage fromFile(File file) {
		return fromFileExtension(file.getName());
	}

	/** Returns all languages that list the extension of the given path. */
	public static Set<ELanguage> getAllLanguagesForPath(String path) {
		Set<ELanguage> result = EnumSet.noneOf(ELanguage.class);
		String extension = getExtension(path);
		if (extension == null) {
			return result;
		}
		for (ELanguage language : values()) {
			for (String candidate : language.fileExtensions) {
				if (candidate.equals(extension)) {
					result.add(language);
				}
			}
		}
		return result;
	}

	/** Returns the lower-case extension of the last path segment, or <code>null</code> if it has none. */
	private static String getExtension(String path) {
		if (path == null) {
			return null;
		}
		String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return null;
		}
		return name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}
}
