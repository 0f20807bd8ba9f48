/*
 * Scans a string in one forward pass, keeping the offset and the 0-based line in two shared cursor
 * fields. Each getNextToken call skips whitespace, then picks a scan method from the current
 * character, and that method moves the cursor past its text and makes the token from the saved
 * start to the new position. Keyword sets per language and the list of operator and delimiter
 * types are built once in the static block; the constructor turns the set for its language into a
 * text-to-type map. After an error the cursor has already moved on, so callers can keep calling.
 */
package eu.galriro.check.framework.scanner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A plain scanner for the languages of the check framework. It knows the comment, literal, preprocessor and keyword
 * conventions of the C-like languages, Python, ABAP, SQL dialects, Basic dialects and Javadoc comment contents; other
 * languages are scanned with the C-like conventions.
 */
/* package */ class TextScanner implements IScanner {

	/** Keywords shared by most C-like languages. */
	private static final Set<ETokenType> C_LIKE_KEYWORDS = EnumSet.of(ETokenType.BREAK, ETokenType.CASE,
			ETokenType.CLASS, ETokenType.CONST, ETokenType.CONTINUE, ETokenType.DO, ETokenType.ELSE, ETokenType.FOR,
			ETokenType.IF, ETokenType.NEW, ETokenType.PRIVATE, ETokenType.PROTECTED, ETokenType.PUBLIC,
			ETokenType.RETURN, ETokenType.STATIC, ETokenType.SWITCH, ETokenType.THIS, ETokenType.VOID,
			ETokenType.WHILE);

	/** The keyword types of each language that differs from {@link #C_LIKE_KEYWORDS}. */
	private static final Map<ELanguage, Set<ETokenType>> KEYWORDS = new EnumMap<>(ELanguage.class);

	/** The words that are null literals. */
	private static final Set<String> NULL_WORDS = Set.of("null", "nullptr", "NULL", "None", "nil");

	/** The operator and delimiter types, longest text first. */
	private static final List<ETokenType> SYMBOL_TYPES = new ArrayList<>();

	static {
		// C++, Objective-C and OpenCL share this one set object, as do the Java-like languages
		// below; the sets are only read afterwards, in the constructor.
		Set<ETokenType> cpp = EnumSet.copyOf(C_LIKE_KEYWORDS);
		cpp.addAll(EnumSet.of(ETokenType.EXPLICIT, ETokenType.EXTERN, ETokenType.GOTO, ETokenType.INLINE,
				ETokenType.SIZEOF, ETokenType.TEMPLATE, ETokenType.TYPEDEF, ETokenType.FINAL));
		KEYWORDS.put(ELanguage.CPP, cpp);
		KEYWORDS.put(ELanguage.OBJECTIVE_C, cpp);
		KEYWORDS.put(ELanguage.OPEN_CL, cpp);

		Set<ETokenType> java = EnumSet.copyOf(C_LIKE_KEYWORDS);
		java.addAll(EnumSet.of(ETokenType.EXTENDS, ETokenType.FINAL, ETokenType.GOTO, ETokenType.YIELD));
		KEYWORDS.put(ELanguage.JAVA, java);
		KEYWORDS.put(ELanguage.GROOVY, java);
		KEYWORDS.put(ELanguage.XTEND, java);
		KEYWORDS.put(ELanguage.GOSU, java);

		Set<ETokenType> cs = EnumSet.copyOf(C_LIKE_KEYWORDS);
		cs.addAll(EnumSet.of(ETokenType.EXPLICIT, ETokenType.EXTERN, ETokenType.GOTO, ETokenType.OUT, ETokenType.REF,
				ETokenType.SIZEOF, ETokenType.YIELD));
		KEYWORDS.put(ELanguage.CS, cs);

		Set<ETokenType> javaScript = EnumSet.copyOf(C_LIKE_KEYWORDS);
		javaScript.addAll(EnumSet.of(ETokenType.EXTENDS, ETokenType.YIELD));
		KEYWORDS.put(ELanguage.JAVASCRIPT, javaScript);

		// AND stands for the word "and" here, as the constructor registers it under that text
		// instead of its fixed text "&".
		KEYWORDS.put(ELanguage.PYTHON, EnumSet.of(ETokenType.BREAK, ETokenType.CLASS, ETokenType.CONTINUE,
				ETokenType.ELSE, ETokenType.EXCEPT, ETokenType.FROM, ETokenType.RETURN, ETokenType.WITH,
				ETokenType.YIELD, ETokenType.AND, ETokenType.IF, ETokenType.FOR, ETokenType.WHILE));

		Set<ETokenType> abap = EnumSet.of(ETokenType.AUTHORITY_CHECK, ETokenType.CALL, ETokenType.CASE,
				ETokenType.CLASS, ETokenType.CONTINUE, ETokenType.CURSOR, ETokenType.DATA, ETokenType.DELETE,
				ETokenType.DO, ETokenType.ELSE, ETokenType.EXPORTING, ETokenType.FINAL, ETokenType.FROM,
				ETokenType.INHERITS, ETokenType.INSERT, ETokenType.MODIFY, ETokenType.OBJECT, ETokenType.OPEN,
				ETokenType.PRIVATE, ETokenType.PROTECTED, ETokenType.PUBLIC, ETokenType.REFERENCE, ETokenType.RETURN,
				ETokenType.SELECT, ETokenType.TRANSACTION, ETokenType.TYPE_POOLS, ETokenType.UPDATE, ETokenType.WITH,
				ETokenType.AND, ETokenType.CAST, ETokenType.FOUND, ETokenType.FUNCTION, ETokenType.IF,
				ETokenType.INCLUDE, ETokenType.INHERITING, ETokenType.INTERFACES, ETokenType.METHOD, ETokenType.NEW,
				ETokenType.REF, ETokenType.TO, ETokenType.TYPE);
		KEYWORDS.put(ELanguage.ABAP, abap);
		KEYWORDS.put(ELanguage.ABAP_DDIC, abap);
		KEYWORDS.put(ELanguage.ABAP_CDS, abap);

		Set<ETokenType> sql = EnumSet.of(ETokenType.CASE, ETokenType.CURSOR, ETokenType.DELETE, ETokenType.ELSE,
				ETokenType.FROM, ETokenType.INSERT, ETokenType.OPEN, ETokenType.OUT, ETokenType.RETURN,
				ETokenType.SELECT, ETokenType.UPDATE, ETokenType.WITH, ETokenType.AND);
		KEYWORDS.put(ELanguage.PLSQL, sql);
		KEYWORDS.put(ELanguage.TSQL, sql);
		KEYWORDS.put(ELanguage.SQLSCRIPT, sql);

		// Only operators and delimiters are matched by their fixed text; keywords go through the
		// word scanner and the keyword map instead.
		for (ETokenType type : ETokenType.values()) {
			ETokenType.ETokenClass tokenClass = type.getTokenClass();
			if (type.getFixedText() != null && (tokenClass == ETokenType.ETokenClass.OPERATOR
					|| tokenClass == ETokenType.ETokenClass.DELIMITER)) {
				SYMBOL_TYPES.add(type);
			}
		}
		SYMBOL_TYPES.sort(Comparator.comparingInt((ETokenType type) -> type.getFixedText().length()).reversed());
	}

	/** The language. */
	private final ELanguage language;

	/** The text being scanned. */
	private final String text;

	/** The origin id of the tokens. */
	private final String originId;

	/** The current offset. */
	private int position = 0;

	/** The current 0-based line. */
	private int line = 0;

	/** Maps lower-case keyword texts of the language to their types. */
	private final Map<String, ETokenType> keywords = new HashMap<>();

	/** Constructor. */
	/* package */ TextScanner(ELanguage language, String text, String originId) {
		this.language = language;
		this.text = text;
		this.originId = originId;
		// A language without its own entry gets the shared C-like keywords.
		for (ETokenType type : KEYWORDS.getOrDefault(language, C_LIKE_KEYWORDS)) {
			// The fixed text of AND is "&", so its word form "and" is put in the map by hand;
			// every other keyword is stored under its lower-case fixed text.
			keywords.put(type == ETokenType.AND ? "and" : type.getFixedText(), type);
		}
	}

	/** {@inheritDoc} */
	@Override
	public IToken getNextToken() throws ScannerException {
		skipWhitespace();
		if (position >= text.length()) {
			return null;
		}
		// Javadoc content has its own token rules; skipWhitespace stops at '\n' for this language,
		// so line ends reach scanJavadoc as EOL tokens.
		if (language == ELanguage.JAVADOC) {
			return scanJavadoc();
		}

		// Every scan method below builds its token from these saved values up to the cursor
		// position it leaves behind.
		int start = position;
		int startLine = line;
		char c = text.charAt(position);

		// Comments are tested before literals because in some languages a quote starts a comment:
		// '"' in ABAP and '\'' in VB would otherwise be read as the start of a string.
		if (isLineCommentStart()) {
			skipToLineEnd();
			return token(ETokenType.END_OF_LINE_COMMENT, start, startLine);
		}
		// ABAP and Python have no block comments; in ABAP a '*' at the very start of a line is
		// already taken by the line comment test.
		if (text.startsWith("/*", position) && !isAbap() && language != ELanguage.PYTHON) {
			return scanBlockComment(start, startLine);
		}
		// A '#' that is not the first non-blank character on its line is not a directive and falls
		// through to the later tests.
		if (c == '#' && hasPreprocessor() && isFirstOnLine(start)) {
			return scanPreprocessor(start, startLine);
		}
		// For &'a str the apostrophe is followed by 'a' and then ' ', so the text is a lifetime;
		// for 'a' the closing quote sits at position + 2 and the text goes on to the character
		// literal branch.
		if (c == '\'' && language == ELanguage.RUST && position + 1 < text.length()
				&& isIdentifierStart(text.charAt(position + 1)) && !text.startsWith("'", position + 2)) {
			// a lifetime such as 'a in &'a str is a word, not a character literal
			position++;
			// The apostrophe has been stepped over so the word loop starts at the letter, while
			// the token still starts at start and includes it.
			return scanWord(start, startLine);
		}
		// In Python a backtick is not a quote and goes on to the symbol match as BACKTICK.
		if (c == '"' || c == '\'' || (c == '`' && language != ELanguage.PYTHON)) {
			return scanQuoted(c, start, startLine);
		}
		// When no quote follows the prefix, '@' becomes AT_OPERATOR through the symbol match and
		// '$' starts an identifier.
		if (language == ELanguage.CS && (c == '@' || c == '$')) {
			// verbatim (@"...") and interpolated ($"...", $@"...", @$"...") strings
			int quote = position + 1;
			// A second prefix character is taken only if it differs from the first, so "$@" and
			// "@$" are both accepted but "@@" is not.
			if (quote < text.length() && (text.charAt(quote) == '@' || text.charAt(quote) == '$')
					&& text.charAt(quote) != c) {
				quote++;
			}
			if (quote < text.length() && text.charAt(quote) == '"') {
				// Trace for $@"a": quote moves from position + 1 to position + 2, the prefix "$@"
				// contains '@', and scanQuoted sees position > start and turns off escapes. Only
				// "$" without '@' goes to the brace-aware scanner.
				boolean verbatim = text.substring(position, quote).contains("@");
				position = quote;
				return verbatim ? scanQuoted('"', start, startLine) : scanInterpolated(start, startLine);
			}
		}
		// A number may start with a dot, as in .5, but a lone dot is left for the symbol match.
		if (Character.isDigit(c) || (c == '.' && position + 1 < text.length()
				&& Character.isDigit(text.charAt(position + 1)))) {
			return scanNumber(start, startLine);
		}
		if (isIdentifierStart(c)) {
			return scanWord(start, startLine);
		}
		for (ETokenType type : SYMBOL_TYPES) {
			if (text.startsWith(type.getFixedText(), position)) {
				position += type.getFixedText().length();
				return token(type, start, startLine);
			}
		}

		// The bad character is passed before throwing, so the next call continues right after it.
		position++;
		throw new ScannerException("Unexpected character '" + c + "' at offset " + start, startLine);
	}

	/** Whether the language uses a C preprocessor or C#-style directives. */
	private boolean hasPreprocessor() {
		return language == ELanguage.CPP || language == ELanguage.OBJECTIVE_C || language == ELanguage.OPEN_CL
				|| language == ELanguage.CS;
	}

	/** Whether the language is an ABAP dialect. */
	private boolean isAbap() {
		return language == ELanguage.ABAP || language == ELanguage.ABAP_DDIC || language == ELanguage.ABAP_CDS;
	}

	/** Whether the language is an SQL dialect. */
	private boolean isSqlLike() {
		return language == ELanguage.PLSQL || language == ELanguage.TSQL || language == ELanguage.SQLSCRIPT
				|| language == ELanguage.HANA_VIEW;
	}

	/** Whether a comment running to the end of the line starts at the current position. */
	private boolean isLineCommentStart() {
		char c = text.charAt(position);
		if (isAbap()) {
			// The '*' comment only counts at column 0, right after a line break; a '*' preceded by
			// blanks is not a comment. A '"' starts a comment anywhere.
			return c == '"' || (c == '*' && (position == 0 || text.charAt(position - 1) == '\n'));
		}
		if (isSqlLike() || language == ELanguage.ADA) {
			return text.startsWith("--", position);
		}
		if (language == ELanguage.VB) {
			return c == '\'';
		}
		if (language == ELanguage.MATLAB) {
			return c == '%';
		}
		if (language == ELanguage.PYTHON || language == ELanguage.RUBY) {
			return c == '#';
		}
		// PHP accepts both '#' and the '//' checked below.
		if (language == ELanguage.PHP && c == '#') {
			return true;
		}
		return text.startsWith("//", position);
	}

	/** Whether only whitespace stands before the given offset on its line. */
	private boolean isFirstOnLine(int offset) {
		// Walks backwards from the offset; reaching the start of the text also counts as first on
		// the line.
		for (int i = offset - 1; i >= 0; i--) {
			char c = text.charAt(i);
			if (c == '\n') {
				return true;
			}
			if (!Character.isWhitespace(c)) {
				return false;
			}
		}
		return true;
	}

	/** Skips whitespace, counting lines. */
	private void skipWhitespace() {
		while (position < text.length()) {
			char c = text.charAt(position);
			// Stopping at the line break lets scanJavadoc emit it as an EOL token.
			if (c == '\n' && language == ELanguage.JAVADOC) {
				return;
			}
			if (!Character.isWhitespace(c)) {
				return;
			}
			advance();
		}
	}

	/** Moves one character ahead, counting lines. */
	private void advance() {
		char c = text.charAt(position);
		position++;
		// A '\r' counts a line only when no '\n' follows it, so "\r\n" counts once and a lone "\r"
		// also counts once.
		if (c == '\n' || (c == '\r' && (position >= text.length() || text.charAt(position) != '\n'))) {
			line++;
		}
	}

	/** Moves to the end of the current line (before the line break). */
	private void skipToLineEnd() {
		// Stops before the line break, so no line is crossed and the line counter needs no update.
		while (position < text.length() && text.charAt(position) != '\n' && text.charAt(position) != '\r') {
			position++;
		}
	}

	/** Scans a block comment starting at the current position. */
	private IToken scanBlockComment(int start, int startLine) throws ScannerException {
		boolean documentation = text.startsWith("/**", position) && !text.startsWith("/**/", position);
		position += 2;
		while (position < text.length() && !text.startsWith("*/", position)) {
			advance();
		}
		// The rest of the text has been consumed, so the next call returns null.
		if (position >= text.length()) {
			throw new ScannerException("Unterminated comment", startLine);
		}
		position += 2;
		return token(documentation ? ETokenType.DOCUMENTATION_COMMENT : ETokenType.TRADITIONAL_COMMENT, start,
				startLine);
	}

	/** Scans a preprocessor directive including its continuation lines. */
	private IToken scanPreprocessor(int start, int startLine) {
		while (position < text.length()) {
			char c = text.charAt(position);
			if (c == '\n' || c == '\r') {
				// Looks at the character before the line break, skipping the '\r' of a "\r\n"
				// pair, to see whether a backslash continues the directive. Trace for "#define A
				// \\\n 1": the break follows a backslash, so scanning goes on and " 1" joins the
				// same token.
				int back = position - 1;
				if (back >= 0 && text.charAt(back) == '\r') {
					back--;
				}
				// back < start keeps the check from reaching before the '#' of the directive.
				if (back < start || text.charAt(back) != '\\') {
					break;
				}
			}
			// A comment after the directive is left out so it becomes its own token, even inside
			// continued lines.
			if (text.startsWith("/*", position)) {
				break;
			}
			if (text.startsWith("//", position)) {
				break;
			}
			advance();
		}
		int end = position;
		// Trailing whitespace is cut from the token text, while the cursor stays after it;
		// skipWhitespace would pass over it anyway.
		while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
			end--;
		}
		// Blanks after '#' are ignored, so "#  include <x>" is an include; "import" covers the
		// Objective-C form.
		String directive = text.substring(start + 1, end).stripLeading();
		ETokenType type = directive.startsWith("include") || directive.startsWith("import")
				? ETokenType.PREPROCESSOR_INCLUDE
				: ETokenType.PREPROCESSOR_DIRECTIVE;
		return new Token(type, text.substring(start, end), start, startLine, originId, language);
	}

	/** Scans a quoted literal whose opening quote is at the current position. */
	private IToken scanQuoted(char quote, int start, int startLine) throws ScannerException {
		boolean verbatim = position > start;
		// Triple quotes apply to both quote kinds in Python and to "\"\"\"" text blocks in Java
		// and Kotlin.
		boolean triple = (language == ELanguage.PYTHON || (quote == '"' && (language == ELanguage.JAVA
				|| language == ELanguage.KOTLIN))) && text.startsWith(String.valueOf(quote).repeat(3), position);
		position += triple ? 3 : 1;
		boolean escapes = !verbatim && !isAbap() && !isSqlLike() && language != ELanguage.VB
				&& !(triple && language == ELanguage.KOTLIN);
		while (position < text.length()) {
			char c = text.charAt(position);
			if (escapes && c == '\\' && position + 1 < text.length()) {
				// Skips the backslash and then the escaped character through advance, so an
				// escaped line break is still counted.
				position++;
				advance();
				continue;
			}
			if (triple) {
				if (text.startsWith(String.valueOf(quote).repeat(3), position)) {
					position += 3;
					return literal(quote, start, startLine);
				}
			} else if (c == quote) {
				position++;
				// With escapes off, a doubled quote stays in the literal: in SQL 'it''s' is one
				// token, not two.
				if (!escapes && position < text.length() && text.charAt(position) == quote) {
					// doubled quote inside the literal
					position++;
					continue;
				}
				return literal(quote, start, startLine);
			} else if ((c == '\n' || c == '\r') && quote != '`' && language != ELanguage.PYTHON) {
				break;
			} else if ((c == '\n' || c == '\r') && language == ELanguage.PYTHON) {
				break;
			}
			advance();
		}
		// The cursor stops at the line break or the text end, so the consumed part is skipped and
		// scanning goes on from there.
		throw new ScannerException("Unterminated literal starting at offset " + start, startLine);
	}

	/** Scans a regular interpolated C# string whose opening quote is at the current position. */
	private IToken scanInterpolated(int start, int startLine) throws ScannerException {
		// Steps over the opening quote; the '$' prefix was already passed by the caller.
		position++;
		int braceDepth = 0;
		while (position < text.length()) {
			char c = text.charAt(position);
			// An escape pair is skipped whole without line counting, so \" does not end the
			// string.
			if (c == '\\' && position + 1 < text.length()) {
				position += 2;
				continue;
			}
			// "{{" outside any hole is an escaped brace and does not open a hole.
			if (c == '{' && braceDepth == 0 && text.startsWith("{{", position)) {
				position += 2;
				continue;
			}
			if (c == '{') {
				braceDepth++;
			} else if (c == '}' && braceDepth > 0) {
				braceDepth--;
			} else if (c == '"' && braceDepth == 0) {
				position++;
				return token(ETokenType.STRING_LITERAL, start, startLine);
			} else if (c == '\n' && braceDepth == 0) {
				break;
			}
			advance();
		}
		throw new ScannerException("Unterminated literal starting at offset " + start, startLine);
	}

	/** Creates the token for a quoted literal that ends at the current position. */
	private IToken literal(char quote, int start, int startLine) {
		// Single quotes give a character literal only in these languages; elsewhere, such as
		// Python or SQL, they make a string literal.
		boolean character = quote == '\'' && (language == ELanguage.CPP || language == ELanguage.OBJECTIVE_C
				|| language == ELanguage.OPEN_CL || language == ELanguage.JAVA || language == ELanguage.CS
				|| language == ELanguage.RUST || language == ELanguage.KOTLIN);
		return token(character ? ETokenType.CHARACTER_LITERAL : ETokenType.STRING_LITERAL, start, startLine);
	}

	/** Scans a number literal with its prefix and suffix. */
	private IToken scanNumber(int start, int startLine) {
		if (language == ELanguage.PYTHON) {
			return scanPythonNumber(start, startLine);
		}
		boolean floating = false;
		// Prefixed integers consume letters, digits, '_' and the C++ digit separator '\'', so
		// "0xFFul" is one token.
		if (text.startsWith("0x", position) || text.startsWith("0X", position) || text.startsWith("0b", position)
				|| text.startsWith("0B", position) || text.startsWith("0o", position) || text.startsWith("0O", position)) {
			position += 2;
			while (position < text.length() && (Character.isLetterOrDigit(text.charAt(position))
					|| text.charAt(position) == '_' || text.charAt(position) == '\'')) {
				position++;
			}
			return token(ETokenType.INTEGER_LITERAL, start, startLine);
		}
		while (position < text.length()) {
			char c = text.charAt(position);
			if (Character.isDigit(c) || c == '_') {
				position++;
			} else if (c == '.' && !floating && position + 1 < text.length()
					&& Character.isDigit(text.charAt(position + 1))) {
				floating = true;
				position++;
			} else if ((c == 'e' || c == 'E') && position + 1 < text.length()
					&& (Character.isDigit(text.charAt(position + 1)) || ((text.charAt(position + 1) == '-'
							|| text.charAt(position + 1) == '+') && position + 2 < text.length()
							&& Character.isDigit(text.charAt(position + 2))))) {
				floating = true;
				position += 2;
			} else {
				break;
			}
		}
		// Any trailing letters belong to the literal; f, d and m make it floating, so "1.5f" and
		// "3m" are floating and "10L" stays an integer.
		while (position < text.length() && Character.isLetter(text.charAt(position))) {
			char suffix = Character.toLowerCase(text.charAt(position));
			if (suffix == 'f' || suffix == 'd' || suffix == 'm') {
				floating = true;
			}
			position++;
		}
		return token(floating ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, start, startLine);
	}

	/**
	 * Scans a number with the rules of Python 3: a decimal number does not start with 0 (so <code>0777</code> is the
	 * number 0 followed by 777) and has no suffix other than the imaginary <code>j</code> (so <code>12L</code> is the
	 * number 12 followed by the identifier L).
	 */
	private IToken scanPythonNumber(int start, int startLine) {
		char first = text.charAt(position);
		if (first == '0' && position + 1 < text.length() && "xXoObB".indexOf(text.charAt(position + 1)) >= 0) {
			position += 2;
			while (position < text.length()
					&& (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_')) {
				position++;
			}
			return token(ETokenType.INTEGER_LITERAL, start, startLine);
		}
		boolean floating = false;
		// Handles numbers that start with '0' followed by a digit; all-zero runs such as "000"
		// form one integer.
		if (first == '0' && position + 1 < text.length() && Character.isDigit(text.charAt(position + 1))) {
			position++;
			while (position < text.length() && text.charAt(position) == '0') {
				position++;
			}
			if (position >= text.length() || !Character.isDigit(text.charAt(position))) {
				return token(ETokenType.INTEGER_LITERAL, start, startLine);
			}
			// leading zero before other digits: only the zero is a number
			position = start + 1;
			return token(ETokenType.INTEGER_LITERAL, start, startLine);
		}
		while (position < text.length()) {
			char c = text.charAt(position);
			if (Character.isDigit(c) || c == '_') {
				position++;
			} else if (c == '.' && !floating) {
				floating = true;
				position++;
			} else if ((c == 'e' || c == 'E') && position + 1 < text.length()
					&& (Character.isDigit(text.charAt(position + 1)) || text.charAt(position + 1) == '-'
							|| text.charAt(position + 1) == '+')) {
				floating = true;
				position += 2;
			} else {
				break;
			}
		}
		// The imaginary suffix j makes the number floating, as in "2j".
		if (position < text.length() && (text.charAt(position) == 'j' || text.charAt(position) == 'J')) {
			floating = true;
			position++;
		}
		return token(floating ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, start, startLine);
	}

	/** Whether the character can start an identifier. */
	private boolean isIdentifierStart(char c) {
		// For ABAP, '<' starts an identifier only when a letter follows and a '>' closes the name,
		// as in <fs>; otherwise '<' stays an operator.
		return Character.isLetter(c) || c == '_' || c == '$' || (isAbap() && (c == '<' || c == '/')
				&& position + 1 < text.length() && Character.isLetter(text.charAt(position + 1))
				&& c == '<' && isAbapFieldSymbol());
	}

	/** Whether an ABAP field symbol such as <code>&lt;fs&gt;</code> starts at the current position. */
	private boolean isAbapFieldSymbol() {
		// Starts one character after the '<' at the cursor and accepts letters, digits and '_' up
		// to the closing '>'.
		int end = position + 1;
		while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
			end++;
		}
		return end < text.length() && text.charAt(end) == '>';
	}

	/** Scans an identifier, keyword or null literal. */
	private IToken scanWord(int start, int startLine) {
		// Reached only for an ABAP field symbol, whose closing '>' was found by isAbapFieldSymbol,
		// so this loop stops inside the text; the brackets belong to the identifier.
		if (text.charAt(position) == '<') {
			while (text.charAt(position) != '>') {
				position++;
			}
			position++;
			return token(ETokenType.IDENTIFIER, start, startLine);
		}
		while (position < text.length() && (Character.isLetterOrDigit(text.charAt(position))
				|| text.charAt(position) == '_' || text.charAt(position) == '$')) {
			position++;
		}
		String word = text.substring(start, position);
		// Trace for "type-pools": "type" is read first, then the hyphenated "type-pools" is found
		// in the map and taken whole. For "ls-field" the lookup fails, so "ls" is scanned alone
		// and the hyphen comes next as MINUS.
		if (isAbap() && position < text.length() && text.charAt(position) == '-') {
			// keywords spelled with a hyphen, such as AUTHORITY-CHECK
			int end = position + 1;
			while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
				end++;
			}
			ETokenType type = keywords.get(text.substring(start, end).toLowerCase(Locale.ROOT));
			if (type != null) {
				position = end;
				return token(type, start, startLine);
			}
		}
		// Keys in the map are lower case, so in a case-sensitive language "IF" is no keyword,
		// while in other languages any casing matches.
		String key = language.isCaseSensitive() ? word : word.toLowerCase(Locale.ROOT);
		ETokenType type = keywords.get(key);
		if (type != null) {
			return token(type, start, startLine);
		}
		// Null words are matched with their exact case whatever the language: "NULL" and "null"
		// match, "Null" does not.
		if (NULL_WORDS.contains(word)) {
			return token(ETokenType.NULL_LITERAL, start, startLine);
		}
		return token(ETokenType.IDENTIFIER, start, startLine);
	}

	/** Scans the next token of a Javadoc comment's content. */
	private IToken scanJavadoc() {
		int start = position;
		int startLine = line;
		char c = text.charAt(position);
		// The line counter moves on through advance, and a "\r\n" pair is taken as one EOL token.
		if (c == '\n' || c == '\r') {
			advance();
			if (c == '\r' && position < text.length() && text.charAt(position) == '\n') {
				advance();
			}
			return token(ETokenType.EOL, start, startLine);
		}
		// "{@link" becomes one inline tag token with its name; the closing '}' comes later as
		// RBRACE.
		if (c == '{' && position + 1 < text.length() && text.charAt(position + 1) == '@') {
			position += 2;
			skipJavadocWord();
			return token(ETokenType.JAVADOC_INLINE_TAG, start, startLine);
		}
		if (c == '{' || c == '}') {
			position++;
			return token(c == '{' ? ETokenType.LBRACE : ETokenType.RBRACE, start, startLine);
		}
		if (c == '@') {
			position++;
			// '@' followed by a letter is a block tag such as "@param"; any other '@' is a lone AT
			// token.
			if (position < text.length() && Character.isLetter(text.charAt(position))) {
				skipJavadocWord();
				return token(ETokenType.JAVADOC_TAG, start, startLine);
			}
			return token(ETokenType.AT, start, startLine);
		}
		skipJavadocWord();
		// Moves on at least one character, so each call makes progress even when the word scanner
		// stops at once.
		if (position == start) {
			position++;
		}
		String word = text.substring(start, position);
		// A word with '#' such as "Foo#bar" is a reference; one starting with a digit, such as
		// "3rd", is a number word.
		if (word.contains("#")) {
			return token(ETokenType.REFERENCE, start, startLine);
		}
		if (Character.isDigit(word.charAt(0))) {
			return token(ETokenType.NUMBER_WORD, start, startLine);
		}
		return token(ETokenType.WORD, start, startLine);
	}

	/** Skips the characters of a word in a Javadoc comment. */
	private void skipJavadocWord() {
		while (position < text.length()) {
			char c = text.charAt(position);
			if (Character.isWhitespace(c) || c == '{' || c == '}' || c == '@') {
				return;
			}
			position++;
		}
	}

	/** Creates a token spanning from the start to the current position. */
	private IToken token(ETokenType type, int start, int startLine) {
		// The token text is always the scanned range from start to the cursor, so text and offsets
		// agree.
		return new Token(type, text.substring(start, position), start, startLine, originId, language);
	}
}
