/*
 * Builds a tree of shallow entities from a token list by recursive descent over half-open token
 * index ranges. parseTopLevel stores the tokens in the inherited field and calls parseSequence.
 * For each entity, parseSequence calls parseDeclaration at file, namespace or type level, or
 * parseStatement inside bodies, and continues at the end index of the returned entity. Bodies
 * found with findClosing are parsed by a nested parseSequence call limited to the closing bracket.
 * So an unclosed bracket yields an entity that reaches the end of the range and is marked
 * incomplete. The tokens field and language are shared by all methods, and tokens must be set
 * before any helper runs.
 */
package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Shallow parser for the C-like languages (C/C++, Objective-C, OpenCL, Java, C#, JavaScript, Groovy). It recognizes
 * namespaces, types, methods, attributes, statements with their nested blocks, and meta entities (preprocessor
 * directives, annotations, templates, visibility labels, case labels and jump labels).
 */
/* package */ class CLikeShallowParser extends ShallowParserBase {

	/** The kinds of parse contexts. */
	private enum EContext {

		/** File or namespace level. */
		TOP,

		/** Inside a type. */
		TYPE,

		/** Inside a method or block. */
		STATEMENTS
	}

	/** The words that introduce types. */
	private static final Set<String> TYPE_KEYWORDS = Set.of("class", "struct", "union", "enum", "interface",
			"record");

	/** The statements with a parenthesized head and a body. */
	private static final Set<String> HEAD_AND_BODY_STATEMENTS = Set.of("if", "while", "for", "foreach", "switch",
			"synchronized", "lock", "fixed", "using", "catch", "with");

	/** The words that are modifiers of declarations. */
	private static final Set<String> DECLARATION_WORDS = Set.of("const", "final", "static", "volatile", "unsigned",
			"signed", "long", "short", "struct", "enum", "union", "register", "extern", "auto", "var", "let",
			"mutable", "readonly");

	/** The words that start statements that are no declarations. */
	private static final Set<String> NON_DECLARATION_STARTS = Set.of("return", "throw", "new", "delete", "goto",
			"break", "continue", "yield", "await", "typeof", "sizeof", "case", "default", "else", "this", "super");

	/** The token types allowed before the name of a declaration. */
	private static final Set<ETokenType> DECLARATION_HEAD_TYPES = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.SCOPE,
			ETokenType.LT, ETokenType.GT, ETokenType.COMMA, ETokenType.MULT, ETokenType.AND, ETokenType.ANDAND,
			ETokenType.LBRACK, ETokenType.RBRACK, ETokenType.DOT, ETokenType.CONST, ETokenType.FINAL,
			ETokenType.STATIC, ETokenType.VOID, ETokenType.QUESTION, ETokenType.INTEGER_LITERAL);

	/** The language. */
	private final ELanguage language;

	/** Constructor. */
	/* package */ CLikeShallowParser(ELanguage language) {
		// The language selects the JavaScript line-break rules, the C/C++-only features checked by
		// isCppLike, and the C# reading of "package" as a namespace.
		this.language = language;
	}

	/** {@inheritDoc} */
	@Override
	public List<ShallowEntity> parseTopLevel(List<IToken> tokens) {
		// This must come first because every helper reads tokens through type and text.
		this.tokens = tokens;
		// JavaScript starts in statement context, so top-level code is parsed as statements.
		// Functions and classes are then picked out by the special cases in parseStatement.
		EContext context = language == ELanguage.JAVASCRIPT ? EContext.STATEMENTS : EContext.TOP;
		return parseSequence(0, tokens.size(), context, null);
	}

	/** Whether the language is C or C++ (or a dialect). */
	private boolean isCppLike() {
		return language == ELanguage.CPP || language == ELanguage.OBJECTIVE_C || language == ELanguage.OPEN_CL;
	}

	/** Parses the entities in [start, end). */
	private List<ShallowEntity> parseSequence(int start, int end, EContext context, String typeName) {
		List<ShallowEntity> result = new ArrayList<>();
		int i = start;
		while (i < end) {
			// Comments between entities are skipped here, so they never become entities of their
			// own.
			if (isComment(i)) {
				i++;
				continue;
			}
			ShallowEntity entity;
			if (context == EContext.STATEMENTS) {
				entity = parseStatement(i, end);
			} else {
				entity = parseDeclaration(i, end, context, typeName);
			}
			result.add(entity);
			// Math.max forces progress of at least one token, so a parser that returns an entity
			// ending at its start cannot loop forever. For example, an entity ending at 5 when i
			// is 5 moves i to 6.
			i = Math.max(entity.getEndTokenIndex(), i + 1);
		}
		return result;
	}

	/** Returns the index of the bracket closing the one at the index, or -1. */
	private int findClosing(int openIndex, int end) {
		// Any opening token other than '(', '[' or '{' is treated as '<' closed by '>', so callers
		// must pass only these four kinds.
		ETokenType open = type(openIndex);
		ETokenType close;
		if (open == ETokenType.LPAREN) {
			close = ETokenType.RPAREN;
		} else if (open == ETokenType.LBRACK) {
			close = ETokenType.RBRACK;
		} else if (open == ETokenType.LBRACE) {
			close = ETokenType.RBRACE;
		} else {
			close = ETokenType.GT;
		}
		// Counting starts at the opening token itself, so the first iteration sets depth to 1.
		// Other bracket kinds are ignored, so in "( [ )" the match is the ')'.
		int depth = 0;
		for (int i = openIndex; i < end; i++) {
			ETokenType current = type(i);
			if (current == open) {
				depth++;
			} else if (current == close) {
				depth--;
				if (depth == 0) {
					return i;
				}
			} else if (open == ETokenType.LT && current == ETokenType.RSHIFT) {
				depth -= 2;
				if (depth <= 0) {
					return i;
				}
			}
		}
		// Callers treat -1 as unclosed and use the end of the range instead.
		return -1;
	}

	/**
	 * Returns the index after the statement starting at the index: after the ';' at nesting level 0, at a '}' that
	 * closes an enclosing block (exclusive), or at the end. For JavaScript a line break can end a statement too.
	 */
	private int findStatementEnd(int start, int end) {
		int depth = 0;
		for (int i = start; i < end; i++) {
			ETokenType current = type(i);
			if (current == ETokenType.LPAREN || current == ETokenType.LBRACK || current == ETokenType.LBRACE) {
				depth++;
			} else if (current == ETokenType.RPAREN || current == ETokenType.RBRACK || current == ETokenType.RBRACE) {
				// A closing bracket at depth 0 belongs to an enclosing construct, so its index is
				// returned exclusively and the bracket is left for the caller.
				if (depth == 0) {
					return i;
				}
				depth--;
				// In JavaScript, a '}' that brings the depth back to 0 and is followed by a line
				// break ends the statement. An example is a function expression assigned on one
				// line with the next statement on the following line.
				if (depth == 0 && current == ETokenType.RBRACE && language == ELanguage.JAVASCRIPT
						&& endsJavaScriptStatementAtLineBreak(i, end)) {
					return i + 1;
				}
			} else if (current == ETokenType.SEMICOLON && depth == 0) {
				return i + 1;
			} else if (depth == 0 && language == ELanguage.JAVASCRIPT && endsJavaScriptStatementAtLineBreak(i, end)) {
				return i + 1;
			}
		}
		// Without a terminator, the statement runs to the end of the range.
		return end;
	}

	/** Whether a JavaScript statement ends after the token at the index because of a line break. */
	private boolean endsJavaScriptStatementAtLineBreak(int index, int end) {
		int next = skipComments(index + 1, end);
		// If there is no further token, or the next one is on the same line, no line break can end
		// the statement here.
		if (next >= end || tokens.get(next).getLineNumber() == tokens.get(index).getLineNumber()) {
			return false;
		}
		ETokenType current = type(index);
		ETokenType.ETokenClass currentClass = current.getTokenClass();
		// A token of the operator class, a comma, dot, opening bracket or colon at the end of a
		// line means the expression continues. The exceptions are '++' and '--', which end it.
		if (currentClass == ETokenType.ETokenClass.OPERATOR || current == ETokenType.COMMA
				|| current == ETokenType.DOT || current == ETokenType.LPAREN || current == ETokenType.LBRACE
				|| current == ETokenType.LBRACK || current == ETokenType.COLON) {
			return current == ETokenType.PLUSPLUS || current == ETokenType.MINUSMINUS;
		}
		ETokenType following = type(next);
		// Otherwise the statement ends unless the next line starts with a token that continues it.
		// For example, "a = b" followed by a line ".c()" continues, while "a = b" followed by
		// "c()" ends after b.
		return following.getTokenClass() != ETokenType.ETokenClass.OPERATOR && following != ETokenType.DOT
				&& following != ETokenType.COMMA && following != ETokenType.LPAREN && following != ETokenType.LBRACK
				&& following != ETokenType.QUESTION && following != ETokenType.COLON;
	}

	// ------------------------------------------------------------ declarations

	/** Parses the declaration starting at the index in a file, namespace or type. */
	private ShallowEntity parseDeclaration(int start, int end, EContext context, String typeName) {
		ETokenType startType = type(start);
		String startText = text(start);

		// Meta entities are tried first because directives and annotations can precede any
		// declaration.
		ShallowEntity meta = parseMeta(start, end);
		// an attribute specifier such as [[noreturn]] belongs to the declaration that it starts
		if (meta != null && !"attribute annotation".equals(meta.getSubtype())) {
			// An attribute annotation falls through, so parseTypeMethodOrAttribute parses from the
			// same start and skips the [[...]] group as a bracket group.
			return meta;
		}
		if (startType == ETokenType.SEMICOLON) {
			// A stray ';' becomes a one-token empty statement.
			return leaf(EShallowEntityType.STATEMENT, "empty statement", null, start, start + 1, true);
		}
		// For C#, "package" is parsed the same way as "namespace".
		if ("namespace".equals(startText) || ("package".equals(startText) && language == ELanguage.CS)) {
			return parseNamespace(start, end);
		}
		// A "using" followed by '(' is left to later steps. Any other using, package or import
		// becomes a meta entity.
		if (("package".equals(startText) || "import".equals(startText)
				|| ("using".equals(startText) && type(start + 1) != ETokenType.LPAREN))) {
			int statementEnd = findStatementEnd(start, end);
			// Only a ';' marks the entry as completed. Without one, the last token counts as part
			// of the name.
			boolean completed = type(statementEnd - 1) == ETokenType.SEMICOLON;
			// named by the whole (qualified) name, e.g. "java.util.List" for "import java.util.List;"
			int nameStart = start + 1;
			int nameEnd = completed ? statementEnd - 1 : statementEnd;
			// In "import static a.B;", the word static is dropped from the name unless it is the
			// only token before the end.
			if ("static".equals(text(nameStart)) && nameStart + 1 < nameEnd) {
				nameStart++;
			}
			StringBuilder name = new StringBuilder();
			for (int i = nameStart; i < nameEnd; i++) {
				name.append(text(i));
			}
			// An empty name falls back to the text of the token after the keyword.
			return leaf(EShallowEntityType.META, startText, name.length() == 0 ? text(start + 1) : name.toString(),
					start, statementEnd, completed);
		}
		// An extern "C" { ... } block keeps its contents as top-level children between the braces.
		if (startType == ETokenType.EXTERN && type(start + 1) == ETokenType.STRING_LITERAL
				&& type(start + 2) == ETokenType.LBRACE) {
			int close = findClosing(start + 2, end);
			int bodyEnd = close < 0 ? end : close;
			List<ShallowEntity> children = parseSequence(start + 3, bodyEnd, EContext.TOP, null);
			return entity(EShallowEntityType.META, "extern C block", null, start, close < 0 ? end : close + 1,
					close >= 0, false, children);
		}
		// A template header becomes its own meta entity that ends after the matching '>'. The
		// declaration after it is then parsed as the next entity of the sequence.
		if (startType == ETokenType.TEMPLATE && type(start + 1) == ETokenType.LT) {
			int close = findClosing(start + 1, end);
			return leaf(EShallowEntityType.META, "template", null, start, close < 0 ? end : close + 1, close >= 0);
		}
		// Access labels and the words "signals" and "slots", when followed by ':', become
		// two-token meta entities.
		if ((startType == ETokenType.PUBLIC || startType == ETokenType.PRIVATE || startType == ETokenType.PROTECTED
				|| "signals".equals(startText) || "slots".equals(startText))
				&& type(start + 1) == ETokenType.COLON) {
			return leaf(EShallowEntityType.META, startText, startText, start, start + 2, true);
		}
		if (startType == ETokenType.TYPEDEF) {
			return parseTypedef(start, end);
		}
		return parseTypeMethodOrAttribute(start, end, context, typeName);
	}

	/** Parses meta entities that may appear anywhere; returns <code>null</code> if none starts at the index. */
	private ShallowEntity parseMeta(int start, int end) {
		ETokenType startType = type(start);
		if (startType == ETokenType.PREPROCESSOR_DIRECTIVE || startType == ETokenType.PREPROCESSOR_INCLUDE) {
			// The first character of the directive text is dropped and the name is cut at
			// whitespace, '(', '<' or '"'. For example, "#include <x.h>" gives the name "include".
			String directive = text(start).substring(1).trim();
			String name = directive.split("[\\s(<\"]", 2)[0];
			String subtype = startType == ETokenType.PREPROCESSOR_INCLUDE ? "preprocessor include"
					: "preprocessor directive";
			return leaf(EShallowEntityType.META, subtype, name, start, start + 1, true);
		}
		// '@' followed by an identifier is an annotation, except "@interface", which is left to
		// type parsing.
		if (startType == ETokenType.AT_OPERATOR && type(start + 1) == ETokenType.IDENTIFIER
				&& !"interface".equals(text(start + 1))) {
			int i = start + 2;
			// Qualified names such as a.b.c are consumed one dot and identifier pair at a time.
			while (type(i) == ETokenType.DOT && type(i + 1) == ETokenType.IDENTIFIER) {
				i += 2;
			}
			// Annotation arguments are skipped with findClosing. An unclosed argument list runs to
			// the end of the range.
			if (type(i) == ETokenType.LPAREN) {
				int close = findClosing(i, end);
				i = close < 0 ? end : close + 1;
			}
			return leaf(EShallowEntityType.META, "annotation", text(start + 1), start, i, true);
		}
		// This applies only to C-like C/C++ dialects. findClosing on the outer '[' counts the
		// inner '[' as well, so it finds the outer ']'.
		if (startType == ETokenType.LBRACK && type(start + 1) == ETokenType.LBRACK && isCppLike()) {
			int close = findClosing(start, end);
			int metaEnd = close < 0 ? end : close + 1;
			int nameIndex = start + 2;
			// The name is the first identifier inside the brackets, e.g. "nodiscard" for
			// "[[nodiscard]]".
			while (nameIndex < metaEnd && type(nameIndex) != ETokenType.IDENTIFIER) {
				nameIndex++;
			}
			// A ';' right after the attribute is absorbed into the meta entity.
			if (type(metaEnd) == ETokenType.SEMICOLON) {
				metaEnd++;
			}
			return leaf(EShallowEntityType.META, "attribute annotation", text(nameIndex), start, metaEnd, close >= 0);
		}
		return null;
	}

	/** Parses a namespace. */
	private ShallowEntity parseNamespace(int start, int end) {
		StringBuilder name = new StringBuilder();
		int i = start + 1;
		// The name concatenates all tokens up to '{' or ';', so "namespace a::b {" is named
		// "a::b".
		while (i < end && type(i) != ETokenType.LBRACE && type(i) != ETokenType.SEMICOLON) {
			name.append(text(i));
			i++;
		}
		String namespaceName = name.length() == 0 ? null : name.toString();
		// Without a brace, as in "namespace X;", the namespace is a leaf that ends after the ';'.
		// It is completed only if a terminator was found before the end.
		if (type(i) != ETokenType.LBRACE) {
			return leaf(EShallowEntityType.MODULE, "namespace", namespaceName, start, Math.min(i + 1, end), i < end);
		}
		int close = findClosing(i, end);
		// The namespace body is parsed in top-level context.
		List<ShallowEntity> children = parseSequence(i + 1, close < 0 ? end : close, EContext.TOP, null);
		return entity(EShallowEntityType.MODULE, "namespace", namespaceName, start, close < 0 ? end : close + 1,
				close >= 0, false, children);
	}

	/** Parses a typedef. */
	private ShallowEntity parseTypedef(int start, int end) {
		int statementEnd = findStatementEnd(start, end);
		String name = null;
		int depth = 0;
		// The name is the last identifier at bracket depth 0. For "typedef struct { int x; }
		// point;" the brace depth hides x, so the name is "point".
		for (int i = start + 1; i < statementEnd; i++) {
			ETokenType current = type(i);
			if (current == ETokenType.LBRACE || current == ETokenType.LPAREN || current == ETokenType.LBRACK) {
				depth++;
				// For function pointers such as "typedef void (*cb)(int);", the identifier after
				// '(*' is the name. Identifiers inside the later parentheses are at depth above 0
				// and cannot override it.
				if (current == ETokenType.LPAREN && type(i + 1) == ETokenType.MULT
						&& type(i + 2) == ETokenType.IDENTIFIER) {
					name = text(i + 2);
				}
			} else if (current == ETokenType.RBRACE || current == ETokenType.RPAREN
					|| current == ETokenType.RBRACK) {
				depth--;
			} else if (depth == 0 && current == ETokenType.IDENTIFIER) {
				name = text(i);
			}
		}
		return leaf(EShallowEntityType.TYPE, "typedef", name, start, statementEnd,
				type(statementEnd - 1) == ETokenType.SEMICOLON);
	}

	/** Parses a type, method or attribute declaration. */
	private ShallowEntity parseTypeMethodOrAttribute(int start, int end, EContext context, String typeName) {
		int typeKeyword = -1;
		int firstParen = -1;
		int stop = start;
		int angleDepth = 0;
		// The head is scanned up to '{', ';', '}' or a top-level '=', recording the first type
		// keyword and the first parameter list.
		while (stop < end) {
			ETokenType current = type(stop);
			// An '=' inside angle brackets (a default template argument) or right after "operator"
			// does not end the head.
			if (current == ETokenType.LBRACE || current == ETokenType.SEMICOLON || current == ETokenType.RBRACE
					|| (current == ETokenType.EQ && angleDepth == 0
							&& !(stop > start && "operator".equals(text(stop - 1))))) {
				break;
			}
			if (current == ETokenType.LPAREN) {
				// the parameters of __attribute__((...)) and __declspec(...) are no parameter list
				if (firstParen < 0 && !text(stop - 1).matches("__attribute__|__declspec")) {
					firstParen = stop;
				}
				// Parenthesized groups are skipped whole, so tokens inside them never count as
				// type keywords or braces. An unclosed group ends the scan at the end of the
				// range.
				int close = findClosing(stop, end);
				if (close < 0) {
					stop = end;
					break;
				}
				stop = close + 1;
				continue;
			}
			// Bracket groups such as array dimensions or attributes are skipped whole.
			if (current == ETokenType.LBRACK) {
				int close = findClosing(stop, end);
				stop = close < 0 ? end : close + 1;
				continue;
			}
			if (current == ETokenType.LT) {
				angleDepth++;
			} else if (current == ETokenType.GT && angleDepth > 0) {
				angleDepth--;
			} else if (current == ETokenType.RSHIFT && angleDepth > 0) {
				angleDepth = Math.max(0, angleDepth - 2);
			}
			// A type keyword counts only before the first parameter list and not after a '.'. So
			// "String.class" is not a type declaration.
			if (typeKeyword < 0 && firstParen < 0
					&& (current == ETokenType.CLASS || TYPE_KEYWORDS.contains(text(stop)))
					&& !(stop > start && type(stop - 1) == ETokenType.DOT)) {
				typeKeyword = stop;
			}
			stop++;
		}
		ETokenType stopType = type(stop);
		// A top-level '=' makes the declaration an attribute even when a type keyword appears. For
		// example, "struct s x = {0};" is an attribute.
		boolean isInitializer = stopType == ETokenType.EQ;

		if (typeKeyword >= 0 && !isInitializer && stopType == ETokenType.LBRACE) {
			return parseType(start, end, typeKeyword, stop);
		}
		// A type keyword with ';' after at most three head tokens is a forward declaration, such
		// as "class Foo;" or "enum class X;".
		if (typeKeyword >= 0 && !isInitializer && stopType == ETokenType.SEMICOLON && stop - start <= 3
				&& firstParen < 0) {
			return leaf(EShallowEntityType.META, "forward declaration", nameAfter(typeKeyword, stop), start, stop + 1,
					true);
		}
		if (firstParen >= 0 && !isInitializer) {
			return parseMethod(start, end, context, typeName, firstParen);
		}
		// A brace with neither a type keyword nor a parameter list, as in "int X { get; set; }",
		// is passed on as a property body.
		return parseAttribute(start, end, context, stopType == ETokenType.LBRACE && !isInitializer ? stop : -1);
	}

	/** Returns the first identifier after the index and before the stop, or <code>null</code>. */
	private String nameAfter(int index, int stop) {
		for (int i = index + 1; i < stop; i++) {
			// The name is the first identifier that is not a type keyword. In C/C++ dialects,
			// identifiers followed directly by '(' are skipped.
			if (type(i) == ETokenType.IDENTIFIER && !TYPE_KEYWORDS.contains(text(i))) {
				if (type(i + 1) == ETokenType.LPAREN && isCppLike()) {
					// attribute macro such as DLL_EXPORT(x)
					continue;
				}
				return text(i);
			}
		}
		return null;
	}

	/** Parses a type with its body starting at the brace. */
	private ShallowEntity parseType(int start, int end, int typeKeyword, int brace) {
		// The subtype is "class" for the class token and the keyword text otherwise. "enum class"
		// is changed to "enum" so its body is parsed as an enum body.
		String subtype = type(typeKeyword) == ETokenType.CLASS ? "class" : text(typeKeyword);
		if (subtype.equals("class") && typeKeyword > start && "enum".equals(text(typeKeyword - 1))) {
			subtype = "enum";
		}
		String name = nameAfter(typeKeyword, brace);
		int close = findClosing(brace, end);
		int bodyEnd = close < 0 ? end : close;
		List<ShallowEntity> children;
		if (subtype.equals("enum")) {
			children = parseEnumBody(brace + 1, bodyEnd, name);
		} else {
			// The type name is passed down so that parseMethod can recognize constructors.
			children = parseSequence(brace + 1, bodyEnd, EContext.TYPE, name);
		}
		int entityEnd = close < 0 ? end : close + 1;
		// For C/C++ dialects, declarators after the body, as in "} v, *p;", are absorbed only when
		// a ';' follows them. Otherwise the entity ends at the '}'.
		if (close >= 0 && isCppLike()) {
			// declarators after the body, as in "struct s { ... } v;"
			int i = entityEnd;
			while (i < end && (type(i) == ETokenType.IDENTIFIER || type(i) == ETokenType.MULT
					|| type(i) == ETokenType.COMMA)) {
				i++;
			}
			if (type(i) == ETokenType.SEMICOLON) {
				entityEnd = i + 1;
			}
		} else if (close >= 0 && type(entityEnd) == ETokenType.SEMICOLON) {
			entityEnd++;
		}
		return entity(EShallowEntityType.TYPE, subtype, name, start, entityEnd, close >= 0, false, children);
	}

	/** Parses the body of an enum: the literals, then (after a ';') further members. */
	private List<ShallowEntity> parseEnumBody(int start, int end, String typeName) {
		List<ShallowEntity> result = new ArrayList<>();
		int i = skipComments(start, end);
		// Literals are separated by top-level commas and stop at ';' or the end.
		while (i < end && type(i) != ETokenType.SEMICOLON) {
			int literalEnd = i;
			int depth = 0;
			while (literalEnd < end) {
				ETokenType current = type(literalEnd);
				if (depth == 0 && (current == ETokenType.COMMA || current == ETokenType.SEMICOLON)) {
					break;
				}
				// Tracking depth keeps commas in arguments or bodies, as in "A(1, 2)", from
				// splitting a literal.
				if (current == ETokenType.LPAREN || current == ETokenType.LBRACE || current == ETokenType.LBRACK) {
					depth++;
				} else if (current == ETokenType.RPAREN || current == ETokenType.RBRACE
						|| current == ETokenType.RBRACK) {
					depth--;
				}
				literalEnd++;
			}
			// The separating comma belongs to the literal before it.
			if (type(literalEnd) == ETokenType.COMMA) {
				literalEnd++;
			}
			int nameIndex = i;
			while (nameIndex < literalEnd && type(nameIndex) != ETokenType.IDENTIFIER) {
				nameIndex++;
			}
			// The literal is named by its first identifier. Math.max keeps each literal at least
			// one token long, so the loop always advances.
			result.add(leaf(EShallowEntityType.ATTRIBUTE, "enum literal", text(nameIndex), i,
					Math.max(literalEnd, i + 1), true));
			i = skipComments(Math.max(literalEnd, i + 1), end);
		}
		// After the ';', the remaining members, such as the fields and methods of a Java enum, are
		// parsed in type context.
		if (type(i) == ETokenType.SEMICOLON) {
			result.addAll(parseSequence(i + 1, end, EContext.TYPE, typeName));
		}
		return result;
	}

	/** Parses a method (definition or declaration) whose parameter list starts at the parenthesis. */
	private ShallowEntity parseMethod(int start, int end, EContext context, String typeName, int paren) {
		// The name is normally the token just before the parameter list.
		int nameIndex = paren - 1;
		String name = text(nameIndex);
		// A '(' followed by '*' or '^' marks a function pointer. For "void (*handler)(int);" the
		// name is later taken from inside: handler.
		boolean pointer = type(paren + 1) == ETokenType.MULT || type(paren + 1) == ETokenType.XOR;
		// Destructor names get a '~' prefix.
		if (type(nameIndex) == ETokenType.TILDE || (nameIndex > start && type(nameIndex - 1) == ETokenType.TILDE)) {
			name = "~" + text(nameIndex);
		}
		// For operator overloads, the name joins the tokens from "operator" up to the parenthesis,
		// e.g. "operator+".
		for (int i = start; i < paren; i++) {
			if ("operator".equals(text(i))) {
				StringBuilder operator = new StringBuilder();
				for (int j = i; j < paren; j++) {
					operator.append(text(j));
				}
				name = operator.toString();
				break;
			}
		}
		// In "Foo::bar(", the qualifier is Foo. A qualifier equal to the name, as in "Foo::Foo(",
		// marks an out-of-class constructor.
		boolean qualified = nameIndex > start && type(nameIndex - 1) == ETokenType.SCOPE;
		String qualifier = qualified ? text(nameIndex - 2) : null;
		if (pointer) {
			int pointerNameIndex = paren + 2;
			while (pointerNameIndex < end && type(pointerNameIndex) != ETokenType.IDENTIFIER
					&& type(pointerNameIndex) != ETokenType.RPAREN) {
				pointerNameIndex++;
			}
			name = text(pointerNameIndex);
		}

		int close = findClosing(paren, end);
		// An unclosed parameter list gives an incomplete declaration that reaches the end of the
		// range.
		if (close < 0) {
			return leaf(EShallowEntityType.METHOD, "function declaration", name, start, end, false);
		}
		int i = close + 1;
		// qualifiers, throws clauses, trailing return types and initializer lists
		while (i < end) {
			ETokenType current = type(i);
			// Trailing parts are skipped up to '{', ';', '}' or an '=' that is not followed by
			// '>'. So "= 0" and "= default" end the method head.
			if (current == ETokenType.LBRACE || current == ETokenType.SEMICOLON || current == ETokenType.RBRACE
					|| (current == ETokenType.EQ && type(i + 1) != ETokenType.GT)) {
				break;
			}
			if (current == ETokenType.LPAREN || (current == ETokenType.LBRACK)) {
				int skip = findClosing(i, end);
				i = skip < 0 ? end : skip + 1;
				continue;
			}
			// Each initializer list entry is skipped whole so that its braces are not taken for
			// the body. For ": x(1), y{2} {", the scan passes x, (1), the comma, y and {2}, then
			// stops at the body brace.
			if (current == ETokenType.COLON || current == ETokenType.COMMA) {
				// initializer list: name(args) or name{args}
				i++;
				while (i < end && (type(i) == ETokenType.IDENTIFIER || type(i) == ETokenType.SCOPE
						|| type(i) == ETokenType.LT || type(i) == ETokenType.GT || type(i) == ETokenType.THIS
						|| type(i) == ETokenType.DOT)) {
					i++;
				}
				if (type(i) == ETokenType.LPAREN || type(i) == ETokenType.LBRACE) {
					int skip = findClosing(i, end);
					i = skip < 0 ? end : skip + 1;
				}
				continue;
			}
			if (current == ETokenType.ARROW || current == ETokenType.EQGT) {
				// JavaScript/C# expression bodies and lambdas are handled as attributes elsewhere
				if (current == ETokenType.EQGT) {
					break;
				}
			}
			i++;
		}
		// A constructor's name equals the enclosing type name or its own qualifier.
		boolean constructor = name.equals(typeName) || (qualified && name.equals(qualifier));
		if (type(i) == ETokenType.LBRACE) {
			int bodyClose = findClosing(i, end);
			List<ShallowEntity> children = parseSequence(i + 1, bodyClose < 0 ? end : bodyClose,
					EContext.STATEMENTS, null);
			String subtype;
			if (constructor) {
				subtype = "constructor";
			} else if (name.startsWith("~")) {
				subtype = "destructor";
			} else if (context == EContext.TOP && !qualified) {
				subtype = "function";
			} else {
				subtype = "method";
			}
			return entity(EShallowEntityType.METHOD, subtype, name, start, bodyClose < 0 ? end : bodyClose + 1,
					bodyClose >= 0, false, children);
		}
		// Without a body, the declaration runs to the end of its statement.
		int statementEnd = findStatementEnd(i, end);
		String subtype;
		if (pointer) {
			subtype = "function pointer declaration";
		} else if (context == EContext.TYPE) {
			if (constructor) {
				subtype = "constructor declaration";
			} else if (isCppLike()) {
				subtype = "method declaration";
			} else {
				subtype = "abstract";
			}
		} else {
			subtype = "function declaration";
		}
		return leaf(EShallowEntityType.METHOD, subtype, name, start, statementEnd,
				type(statementEnd - 1) == ETokenType.SEMICOLON);
	}

	/**
	 * Parses an attribute (field, global variable or property).
	 * 
	 * @param propertyBrace
	 *            the index of the brace of a C#-style property body, or -1
	 */
	private ShallowEntity parseAttribute(int start, int end, EContext context, int propertyBrace) {
		int statementEnd;
		// A property ends after its matching '}'. If '=' follows, as in "{ get; } = 5;", the
		// initializer up to its ';' is included.
		if (propertyBrace >= 0) {
			int close = findClosing(propertyBrace, end);
			statementEnd = close < 0 ? end : close + 1;
			if (type(statementEnd) == ETokenType.EQ) {
				statementEnd = findStatementEnd(statementEnd, end);
			}
		} else {
			statementEnd = findStatementEnd(start, end);
		}
		String name = null;
		int depth = 0;
		int angleDepth = 0;
		// The name is the last identifier at depth 0 before '=', ';', a top-level ',' or the
		// property brace. For "Map<K, V> m = x;" the comma inside the angle brackets is ignored
		// and the name is "m". For "int a, b;" the scan stops at the comma and the name is "a".
		for (int i = start; i < statementEnd; i++) {
			ETokenType current = type(i);
			if (depth == 0 && (current == ETokenType.EQ || current == ETokenType.SEMICOLON
					|| (current == ETokenType.COMMA && angleDepth == 0)
					|| (current == ETokenType.LBRACE && i == propertyBrace))) {
				break;
			}
			if (current == ETokenType.LPAREN || current == ETokenType.LBRACK || current == ETokenType.LBRACE) {
				depth++;
			} else if (current == ETokenType.RPAREN || current == ETokenType.RBRACK
					|| current == ETokenType.RBRACE) {
				depth--;
			} else if (depth == 0 && current == ETokenType.LT) {
				angleDepth++;
			} else if (depth == 0 && current == ETokenType.GT && angleDepth > 0) {
				angleDepth--;
			} else if (depth == 0 && current == ETokenType.RSHIFT && angleDepth > 0) {
				angleDepth = Math.max(0, angleDepth - 2);
			} else if (depth == 0 && current == ETokenType.IDENTIFIER) {
				name = text(i);
			}
		}
		String subtype = context == EContext.TYPE ? "attribute" : "global variable";
		// JavaScript attributes always count as completed because a line break can end them.
		boolean completed = statementEnd > start
				&& (type(statementEnd - 1) == ETokenType.SEMICOLON || type(statementEnd - 1) == ETokenType.RBRACE
						|| language == ELanguage.JAVASCRIPT);
		// Math.max keeps the attribute at least one token long so the enclosing sequence advances.
		return leaf(EShallowEntityType.ATTRIBUTE, subtype, name, start, Math.max(statementEnd, start + 1), completed);
	}

	// ------------------------------------------------------------ statements

	/** Parses the statement starting at the index. */
	private ShallowEntity parseStatement(int start, int end) {
		ETokenType startType = type(start);
		String startText = text(start);

		// Unlike at declaration level, attribute annotations are returned here as their own
		// entities.
		ShallowEntity meta = parseMeta(start, end);
		if (meta != null) {
			return meta;
		}
		if (startType == ETokenType.LBRACE) {
			int close = findClosing(start, end);
			List<ShallowEntity> children = parseSequence(start + 1, close < 0 ? end : close, EContext.STATEMENTS,
					null);
			return entity(EShallowEntityType.STATEMENT, "anonymous block", null, start, close < 0 ? end : close + 1,
					close >= 0, false, children);
		}
		if (startType == ETokenType.SEMICOLON) {
			return leaf(EShallowEntityType.STATEMENT, "empty statement", null, start, start + 1, true);
		}
		// "else if" starts its head two tokens after the start. Both forms are continued siblings
		// of the preceding if.
		if (startType == ETokenType.ELSE) {
			if ("if".equals(text(start + 1))) {
				return parseHeadAndBody(start, start + 2, end, "else if", true);
			}
			return parseBody(start, start + 1, end, "else", true);
		}
		// These keywords count as head-and-body statements only when '(' follows. A catch with a
		// head is continued.
		if (HEAD_AND_BODY_STATEMENTS.contains(startText) && type(start + 1) == ETokenType.LPAREN) {
			return parseHeadAndBody(start, start + 1, end, startText, "catch".equals(startText));
		}
		if (startType == ETokenType.DO) {
			return parseDo(start, end);
		}
		if ("try".equals(startText)) {
			int bodyStart = start + 1;
			// A try-with-resources head is skipped so that the body starts after it.
			if (type(bodyStart) == ETokenType.LPAREN) {
				int close = findClosing(bodyStart, end);
				bodyStart = close < 0 ? end : close + 1;
			}
			return parseBody(start, bodyStart, end, "try", false);
		}
		// A finally, or a catch without a parenthesized head, is a continued part of its try.
		if ("finally".equals(startText) || ("catch".equals(startText) && type(start + 1) == ETokenType.LBRACE)) {
			return parseBody(start, start + 1, end, startText, true);
		}
		if (startType == ETokenType.CASE || ("default".equals(startText)
				&& (type(start + 1) == ETokenType.COLON || type(start + 1) == ETokenType.ARROW))) {
			int colon = start;
			int depth = 0;
			// The label ends at the first top-level ':' or '->'. A ':' inside parentheses does not
			// end it.
			while (colon < end && !(depth == 0
					&& (type(colon) == ETokenType.COLON || type(colon) == ETokenType.ARROW))) {
				if (type(colon) == ETokenType.LPAREN) {
					depth++;
				} else if (type(colon) == ETokenType.RPAREN) {
					depth--;
				}
				colon++;
			}
			String subtype = startType == ETokenType.CASE ? "case" : "default";
			// a case label is named by its value (e.g. "3" for "case 3:")
			String name = subtype;
			if (startType == ETokenType.CASE && colon > start + 1) {
				StringBuilder value = new StringBuilder();
				for (int i = start + 1; i < colon; i++) {
					value.append(text(i));
				}
				name = value.toString();
			}
			// Without a ':' or '->', the label runs to the end of the range and is incomplete.
			return leaf(EShallowEntityType.META, subtype, name, start, Math.min(colon + 1, end), colon < end);
		}
		// This matches "asm" with any leading or trailing underscores, such as "__asm__".
		if (startText.matches("_*asm_*")) {
			if (type(start + 1) == ETokenType.LBRACE) {
				int close = findClosing(start + 1, end);
				return leaf(EShallowEntityType.STATEMENT, "inline assembler block", startText, start,
						close < 0 ? end : close + 1, close >= 0);
			}
			int statementEnd = findStatementEnd(start, end);
			return leaf(EShallowEntityType.STATEMENT, "inline assembler call", startText, start, statementEnd, true);
		}
		// An identifier followed by ':' is a jump label, except in JavaScript.
		if (startType == ETokenType.IDENTIFIER && type(start + 1) == ETokenType.COLON
				&& language != ELanguage.JAVASCRIPT) {
			return leaf(EShallowEntityType.META, "label", startText, start, start + 2, true);
		}
		if ("function".equals(startText) && language == ELanguage.JAVASCRIPT) {
			int paren = start + 1;
			// A JavaScript function statement is parsed as a top-level function. If no '(' exists,
			// the index passed on is the end of the range.
			while (paren < end && type(paren) != ETokenType.LPAREN) {
				paren++;
			}
			return parseMethod(start, end, EContext.TOP, null, paren);
		}
		// && binds tighter than ||. Outside JavaScript, a class token, "interface" or "struct s {"
		// starts a local type. In JavaScript, only the class token does. So "struct s v;" stays a
		// simple statement.
		if ((startType == ETokenType.CLASS || ("struct".equals(startText) && type(start + 2) == ETokenType.LBRACE)
				|| "interface".equals(startText)) && language != ELanguage.JAVASCRIPT || (startType == ETokenType.CLASS
						&& language == ELanguage.JAVASCRIPT)) {
			return parseTypeMethodOrAttribute(start, end, EContext.TOP, null);
		}
		// Everything else is a simple statement or a local variable.
		return parseSimpleStatement(start, end);
	}

	/** Parses a statement with a parenthesized head at the index, followed by a body. */
	private ShallowEntity parseHeadAndBody(int start, int paren, int end, String subtype, boolean continued) {
		// An "else if" without '(' is parsed with a plain body.
		if (type(paren) != ETokenType.LPAREN) {
			return parseBody(start, paren, end, subtype, continued);
		}
		int close = findClosing(paren, end);
		if (close < 0) {
			return leaf(EShallowEntityType.STATEMENT, subtype, subtype, start, end, false);
		}
		// "while (x);" has an empty body and becomes a completed leaf that ends after the ';'.
		if ("while".equals(subtype) && type(close + 1) == ETokenType.SEMICOLON) {
			return leaf(EShallowEntityType.STATEMENT, subtype, subtype, start, close + 2, true);
		}
		return parseBody(start, close + 1, end, subtype, continued);
	}

	/** Parses the body starting at the body index of the statement starting at the start index. */
	private ShallowEntity parseBody(int start, int bodyStart, int end, String subtype, boolean continued) {
		int body = skipComments(bodyStart, end);
		// A body missing before the end gives an incomplete entity with no children.
		if (body >= end) {
			return entity(EShallowEntityType.STATEMENT, subtype, subtype, start, end, false, continued,
					Collections.emptyList());
		}
		if (type(body) == ETokenType.LBRACE) {
			int close = findClosing(body, end);
			List<ShallowEntity> children = parseSequence(body + 1, close < 0 ? end : close, EContext.STATEMENTS,
					null);
			return entity(EShallowEntityType.STATEMENT, subtype, subtype, start, close < 0 ? end : close + 1,
					close >= 0, continued, children);
		}
		// A single-statement body, as in "if (x) y();", becomes the only child. The parent's end
		// and completion come from that child.
		ShallowEntity child = parseStatement(body, end);
		return entity(EShallowEntityType.STATEMENT, subtype, subtype, start, child.getEndTokenIndex(),
				child.isCompleted(), continued, Collections.singletonList(child));
	}

	/** Parses a do-while loop. */
	private ShallowEntity parseDo(int start, int end) {
		ShallowEntity body = parseBody(start, start + 1, end, "do", false);
		int i = skipComments(body.getEndTokenIndex(), end);
		// Without a trailing "while (", the do loop is returned with just its body.
		if (!"while".equals(text(i)) || type(i + 1) != ETokenType.LPAREN) {
			return body;
		}
		int close = findClosing(i + 1, end);
		int statementEnd = close < 0 ? end : close + 1;
		// The entity reaches past the condition and an optional ';'. The children of the body
		// entity are copied into the new entity.
		if (type(statementEnd) == ETokenType.SEMICOLON) {
			statementEnd++;
		}
		return entity(EShallowEntityType.STATEMENT, "do", "do", start, statementEnd, close >= 0, false,
				new ArrayList<>(body.getChildren()));
	}

	/** Parses a simple statement or a local variable declaration. */
	private ShallowEntity parseSimpleStatement(int start, int end) {
		int statementEnd = findStatementEnd(start, end);
		// findStatementEnd returns the start itself when the start token is a closing bracket at
		// depth 0, so the statement is forced to one token.
		if (statementEnd <= start) {
			statementEnd = start + 1;
		}
		// JavaScript statements count as completed even without a ';'.
		boolean completed = type(statementEnd - 1) == ETokenType.SEMICOLON || language == ELanguage.JAVASCRIPT;
		String variableName = getDeclaredVariableName(start, statementEnd);
		if (variableName != null) {
			return leaf(EShallowEntityType.STATEMENT, "local variable", variableName, start, statementEnd, completed);
		}
		return leaf(EShallowEntityType.STATEMENT, "simple statement", text(start), start, statementEnd, completed);
	}

	/** Returns the name of the variable if the statement is a declaration, otherwise <code>null</code>. */
	private String getDeclaredVariableName(int start, int statementEnd) {
		// Keywords such as return or new can never start a declaration.
		if (NON_DECLARATION_STARTS.contains(text(start))) {
			return null;
		}
		int headEnd = start;
		int angleDepth = 0;
		// The head runs to a top-level '=', ';', ',', ':', '(', '{' or '[' not followed by ']'.
		// Every token before that must be an allowed head type, or there is no declaration.
		while (headEnd < statementEnd) {
			ETokenType current = type(headEnd);
			if (current == ETokenType.LT) {
				angleDepth++;
			} else if (current == ETokenType.GT && angleDepth > 0) {
				angleDepth--;
			} else if (current == ETokenType.RSHIFT && angleDepth > 0) {
				angleDepth = Math.max(0, angleDepth - 2);
				// '>>' closing generics skips the allowed-type check, which does not list RSHIFT.
				// Without this, "List<List<X>> y" would be rejected. At angle depth 0, '>>' still
				// fails the check, as a shift expression should.
				headEnd++;
				continue;
			} else if (angleDepth == 0 && (current == ETokenType.EQ || current == ETokenType.SEMICOLON
					|| current == ETokenType.COMMA || current == ETokenType.LBRACK && type(headEnd + 1) != ETokenType.RBRACK
					|| current == ETokenType.COLON || current == ETokenType.LPAREN || current == ETokenType.LBRACE)) {
				break;
			}
			if (!DECLARATION_HEAD_TYPES.contains(current)) {
				return null;
			}
			headEnd++;
		}
		// At least a type and a name are needed. For "List<String> names = x;" the head is five
		// tokens and ends with the identifier names.
		if (headEnd - start < 2 || type(headEnd - 1) != ETokenType.IDENTIFIER) {
			return null;
		}
		// The token before the name must look like the end of a type, such as an identifier, '>'
		// or '*', or a modifier word. In the example above it is '>', so "names" is returned.
		ETokenType beforeName = type(headEnd - 2);
		boolean typeBefore = beforeName == ETokenType.IDENTIFIER || beforeName == ETokenType.GT
				|| beforeName == ETokenType.RBRACK || beforeName == ETokenType.MULT || beforeName == ETokenType.AND
				|| beforeName == ETokenType.QUESTION || beforeName == ETokenType.CONST
				|| beforeName == ETokenType.RSHIFT
				|| DECLARATION_WORDS.contains(text(headEnd - 2));
		if (!typeBefore) {
			return null;
		}
		// A '(' or '{' after the name means a C++ constructor-style declaration such as "Foo
		// x(1);". In other languages it rules the statement out.
		if (type(headEnd) == ETokenType.LPAREN || type(headEnd) == ETokenType.LBRACE) {
			// "Foo x(1);" or "Foo x{1};" are C++ declarations; method calls have no type before the name
			if (!isCppLike()) {
				return null;
			}
		}
		return text(headEnd - 1);
	}
}
