package eu.galriro.check.framework.scanner;

/**
 * The types of the tokens that the scanners produce. Each type belongs to an {@link ETokenClass}; operator and
 * delimiter types also know their fixed text.
 */
public enum ETokenType {

	// ---- identifiers and literals

	/** An identifier. */
	IDENTIFIER(ETokenClass.IDENTIFIER),

	/** An integer literal. */
	INTEGER_LITERAL(ETokenClass.LITERAL),

	/** A floating point literal. */
	FLOATING_POINT_LITERAL(ETokenClass.LITERAL),

	/** A string literal. */
	STRING_LITERAL(ETokenClass.LITERAL),

	/** A character literal. */
	CHARACTER_LITERAL(ETokenClass.LITERAL),

	/** The null literal (<code>null</code>, <code>nullptr</code>, <code>None</code>, ...). */
	NULL_LITERAL(ETokenClass.LITERAL),

	// ---- comments

	/** A documentation comment, e.g. Javadoc. */
	DOCUMENTATION_COMMENT(ETokenClass.COMMENT),

	/** A block comment. */
	TRADITIONAL_COMMENT(ETokenClass.COMMENT),

	/** A comment that runs to the end of the line. */
	END_OF_LINE_COMMENT(ETokenClass.COMMENT),

	// ---- special

	/** A preprocessor directive other than an include. */
	PREPROCESSOR_DIRECTIVE(ETokenClass.SPECIAL),

	/** A preprocessor include directive. */
	PREPROCESSOR_INCLUDE(ETokenClass.SPECIAL),

	/** The end of a line (only in languages where lines matter, e.g. Javadoc). */
	EOL(ETokenClass.SPECIAL),

	/** A character that the scanner does not know. */
	ILLEGAL_CHARACTER(ETokenClass.SPECIAL),

	// ---- Javadoc

	/** A word in a Javadoc comment. */
	WORD(ETokenClass.LITERAL),

	/** A word in a Javadoc comment that starts with a digit. */
	NUMBER_WORD(ETokenClass.LITERAL),

	/** A reference in a Javadoc comment, such as <code>Foo#bar</code>. */
	REFERENCE(ETokenClass.LITERAL),

	/** A Javadoc block tag such as <code>@param</code>. */
	JAVADOC_TAG(ETokenClass.KEYWORD),

	/** A Javadoc inline tag such as <code>{@link</code>. */
	JAVADOC_INLINE_TAG(ETokenClass.KEYWORD),

	/** A lone <code>@</code> in a Javadoc comment. */
	AT(ETokenClass.SPECIAL),

	// ---- keywords

	/** Keyword <code>authority-check</code> (ABAP). */
	AUTHORITY_CHECK(ETokenClass.KEYWORD, "authority-check"),

	/** Keyword <code>break</code>. */
	BREAK(ETokenClass.KEYWORD, "break"),

	/** Keyword <code>call</code>. */
	CALL(ETokenClass.KEYWORD, "call"),

	/** Keyword <code>case</code>. */
	CASE(ETokenClass.KEYWORD, "case"),

	/** Keyword <code>cast</code> (ABAP). */
	CAST(ETokenClass.KEYWORD, "cast"),

	/** Keyword <code>class</code>. */
	CLASS(ETokenClass.KEYWORD, "class"),

	/** Keyword <code>const</code>. */
	CONST(ETokenClass.KEYWORD, "const"),

	/** Keyword <code>continue</code>. */
	CONTINUE(ETokenClass.KEYWORD, "continue"),

	/** Keyword <code>cursor</code>. */
	CURSOR(ETokenClass.KEYWORD, "cursor"),

	/** Keyword <code>data</code>. */
	DATA(ETokenClass.KEYWORD, "data"),

	/** Keyword <code>delete</code>. */
	DELETE(ETokenClass.KEYWORD, "delete"),

	/** Keyword <code>do</code>. */
	DO(ETokenClass.KEYWORD, "do"),

	/** Keyword <code>else</code>. */
	ELSE(ETokenClass.KEYWORD, "else"),

	/** Keyword <code>except</code>. */
	EXCEPT(ETokenClass.KEYWORD, "except"),

	/** Keyword <code>explicit</code>. */
	EXPLICIT(ETokenClass.KEYWORD, "explicit"),

	/** Keyword <code>exporting</code>. */
	EXPORTING(ETokenClass.KEYWORD, "exporting"),

	/** Keyword <code>extends</code>. */
	EXTENDS(ETokenClass.KEYWORD, "extends"),

	/** Keyword <code>extern</code>. */
	EXTERN(ETokenClass.KEYWORD, "extern"),

	/** Keyword <code>final</code>. */
	FINAL(ETokenClass.KEYWORD, "final"),

	/** Keyword <code>found</code> (ABAP). */
	FOUND(ETokenClass.KEYWORD, "found"),

	/** Keyword <code>from</code>. */
	FROM(ETokenClass.KEYWORD, "from"),

	/** Keyword <code>for</code>. */
	FOR(ETokenClass.KEYWORD, "for"),

	/** Keyword <code>function</code> (ABAP). */
	FUNCTION(ETokenClass.KEYWORD, "function"),

	/** Keyword <code>goto</code>. */
	GOTO(ETokenClass.KEYWORD, "goto"),

	/** Keyword <code>if</code>. */
	IF(ETokenClass.KEYWORD, "if"),

	/** Keyword <code>include</code> (ABAP). */
	INCLUDE(ETokenClass.KEYWORD, "include"),

	/** Keyword <code>inheriting</code> (ABAP). */
	INHERITING(ETokenClass.KEYWORD, "inheriting"),

	/** Keyword <code>inherits</code>. */
	INHERITS(ETokenClass.KEYWORD, "inherits"),

	/** Keyword <code>inline</code>. */
	INLINE(ETokenClass.KEYWORD, "inline"),

	/** Keyword <code>insert</code>. */
	INSERT(ETokenClass.KEYWORD, "insert"),

	/** Keyword <code>interfaces</code> (ABAP). */
	INTERFACES(ETokenClass.KEYWORD, "interfaces"),

	/** Keyword <code>method</code> (ABAP). */
	METHOD(ETokenClass.KEYWORD, "method"),

	/** Keyword <code>modify</code>. */
	MODIFY(ETokenClass.KEYWORD, "modify"),

	/** Keyword <code>new</code>. */
	NEW(ETokenClass.KEYWORD, "new"),

	/** Keyword <code>object</code>. */
	OBJECT(ETokenClass.KEYWORD, "object"),

	/** Keyword <code>open</code>. */
	OPEN(ETokenClass.KEYWORD, "open"),

	/** Keyword <code>out</code>. */
	OUT(ETokenClass.KEYWORD, "out"),

	/** Keyword <code>private</code>. */
	PRIVATE(ETokenClass.KEYWORD, "private"),

	/** Keyword <code>protected</code>. */
	PROTECTED(ETokenClass.KEYWORD, "protected"),

	/** Keyword <code>public</code>. */
	PUBLIC(ETokenClass.KEYWORD, "public"),

	/** Keyword <code>ref</code>. */
	REF(ETokenClass.KEYWORD, "ref"),

	/** Keyword <code>return</code>. */
	RETURN(ETokenClass.KEYWORD, "return"),

	/** Keyword <code>select</code>. */
	SELECT(ETokenClass.KEYWORD, "select"),

	/** Keyword <code>sizeof</code>. */
	SIZEOF(ETokenClass.KEYWORD, "sizeof"),

	/** Keyword <code>static</code>. */
	STATIC(ETokenClass.KEYWORD, "static"),

	/** Keyword <code>switch</code>. */
	SWITCH(ETokenClass.KEYWORD, "switch"),

	/** Keyword <code>template</code>. */
	TEMPLATE(ETokenClass.KEYWORD, "template"),

	/** Keyword <code>this</code>. */
	THIS(ETokenClass.KEYWORD, "this"),

	/** Keyword <code>to</code> (ABAP). */
	TO(ETokenClass.KEYWORD, "to"),

	/** Keyword <code>transaction</code>. */
	TRANSACTION(ETokenClass.KEYWORD, "transaction"),

	/** Keyword <code>type</code> (ABAP). */
	TYPE(ETokenClass.KEYWORD, "type"),

	/** Keyword <code>typedef</code>. */
	TYPEDEF(ETokenClass.KEYWORD, "typedef"),

	/** Keyword <code>type-pools</code> (ABAP). */
	TYPE_POOLS(ETokenClass.KEYWORD, "type-pools"),

	/** Keyword <code>update</code>. */
	UPDATE(ETokenClass.KEYWORD, "update"),

	/** Keyword <code>void</code>. */
	VOID(ETokenClass.KEYWORD, "void"),

	/** Keyword <code>while</code>. */
	WHILE(ETokenClass.KEYWORD, "while"),

	/** Keyword <code>with</code>. */
	WITH(ETokenClass.KEYWORD, "with"),

	/** Keyword <code>yield</code>. */
	YIELD(ETokenClass.KEYWORD, "yield"),

	// ---- delimiters

	/** <code>(</code> */
	LPAREN(ETokenClass.DELIMITER, "("),

	/** <code>)</code> */
	RPAREN(ETokenClass.DELIMITER, ")"),

	/** <code>{</code> */
	LBRACE(ETokenClass.DELIMITER, "{"),

	/** <code>}</code> */
	RBRACE(ETokenClass.DELIMITER, "}"),

	/** <code>[</code> */
	LBRACK(ETokenClass.DELIMITER, "["),

	/** <code>]</code> */
	RBRACK(ETokenClass.DELIMITER, "]"),

	/** <code>;</code> */
	SEMICOLON(ETokenClass.DELIMITER, ";"),

	/** <code>,</code> */
	COMMA(ETokenClass.DELIMITER, ","),

	/** <code>.</code> */
	DOT(ETokenClass.DELIMITER, "."),

	/** <code>...</code> */
	ELLIPSIS(ETokenClass.DELIMITER, "..."),

	/** <code>:</code> */
	COLON(ETokenClass.DELIMITER, ":"),

	/** <code>::</code> */
	SCOPE(ETokenClass.DELIMITER, "::"),

	/** <code>`</code> */
	BACKTICK(ETokenClass.DELIMITER, "`"),

	// ---- operators

	/** <code>=</code> */
	EQ(ETokenClass.OPERATOR, "="),

	/** <code>==</code> */
	EQEQ(ETokenClass.OPERATOR, "=="),

	/** <code>!=</code> */
	NOTEQ(ETokenClass.OPERATOR, "!="),

	/** <code>!</code> */
	NOT(ETokenClass.OPERATOR, "!"),

	/** <code>&lt;</code> */
	LT(ETokenClass.OPERATOR, "<"),

	/** <code>&gt;</code> */
	GT(ETokenClass.OPERATOR, ">"),

	/** <code>&lt;=</code> */
	LTEQ(ETokenClass.OPERATOR, "<="),

	/** <code>&gt;=</code> */
	GTEQ(ETokenClass.OPERATOR, ">="),

	/** <code>&lt;&lt;</code> */
	LSHIFT(ETokenClass.OPERATOR, "<<"),

	/** <code>&gt;&gt;</code> */
	RSHIFT(ETokenClass.OPERATOR, ">>"),

	/** <code>+</code> */
	PLUS(ETokenClass.OPERATOR, "+"),

	/** <code>++</code> */
	PLUSPLUS(ETokenClass.OPERATOR, "++"),

	/** <code>+=</code> */
	PLUSEQ(ETokenClass.OPERATOR, "+="),

	/** <code>-</code> */
	MINUS(ETokenClass.OPERATOR, "-"),

	/** <code>--</code> */
	MINUSMINUS(ETokenClass.OPERATOR, "--"),

	/** <code>-=</code> */
	MINUSEQ(ETokenClass.OPERATOR, "-="),

	/** <code>*</code> */
	MULT(ETokenClass.OPERATOR, "*"),

	/** <code>*=</code> */
	MULTEQ(ETokenClass.OPERATOR, "*="),

	/** <code>**=</code> */
	POWEREQ(ETokenClass.OPERATOR, "**="),

	/** <code>/</code> */
	DIV(ETokenClass.OPERATOR, "/"),

	/** <code>/=</code> */
	DIVEQ(ETokenClass.OPERATOR, "/="),

	/** <code>//</code> (floor division of Python; a line comment in the C-like languages) */
	FLOORDIV(ETokenClass.OPERATOR, "//"),

	/** <code>%</code> */
	MOD(ETokenClass.OPERATOR, "%"),

	/** <code>%=</code> */
	MODEQ(ETokenClass.OPERATOR, "%="),

	/** <code>&amp;</code> (and the keyword <code>and</code>) */
	AND(ETokenClass.OPERATOR, "&"),

	/** <code>&amp;&amp;</code> */
	ANDAND(ETokenClass.OPERATOR, "&&"),

	/** <code>&amp;=</code> */
	ANDEQ(ETokenClass.OPERATOR, "&="),

	/** <code>|</code> */
	OR(ETokenClass.OPERATOR, "|"),

	/** <code>||</code> */
	OROR(ETokenClass.OPERATOR, "||"),

	/** <code>|=</code> */
	OREQ(ETokenClass.OPERATOR, "|="),

	/** <code>^</code> */
	XOR(ETokenClass.OPERATOR, "^"),

	/** <code>^=</code> */
	XOREQ(ETokenClass.OPERATOR, "^="),

	/** <code>~</code> */
	TILDE(ETokenClass.OPERATOR, "~"),

	/** <code>?</code> */
	QUESTION(ETokenClass.OPERATOR, "?"),

	/** <code>-&gt;</code> */
	ARROW(ETokenClass.OPERATOR, "->"),

	/** <code>=&gt;</code> */
	EQGT(ETokenClass.OPERATOR, "=>"),

	/** <code>@</code> as in annotations and decorators */
	AT_OPERATOR(ETokenClass.OPERATOR, "@");

	/** The class of the token type. */
	private final ETokenClass tokenClass;

	/** The fixed text of the token type (lower case for keywords), or <code>null</code> if it has none. */
	private final String fixedText;

	/** Constructor for types without fixed text. */
	ETokenType(ETokenClass tokenClass) {
		this(tokenClass, null);
	}

	/** Constructor. */
	ETokenType(ETokenClass tokenClass, String fixedText) {
		this.tokenClass = tokenClass;
		this.fixedText = fixedText;
	}

	/** Returns the class of this token type. */
	public ETokenClass getTokenClass() {
		return tokenClass;
	}

	/** Returns whether this is a literal type. */
	public boolean isLiteral() {
		return tokenClass == ETokenClass.LITERAL;
	}

	/** Returns the fixed text of the type (lower case for keywords), or <code>null</code>. */
	/* package */ String getFixedText() {
		return fixedText;
	}

	/** The classes of token types. */
	public enum ETokenClass {

		/** Keywords. */
		KEYWORD,

		/** Identifiers. */
		IDENTIFIER,

		/** Literals. */
		LITERAL,

		/** Comments. */
		COMMENT,

		/** Operators. */
		OPERATOR,

		/** Delimiters such as parentheses and semicolons. */
		DELIMITER,

		/** Everything else, e.g. preprocessor directives and line ends. */
		SPECIAL
	}
}
