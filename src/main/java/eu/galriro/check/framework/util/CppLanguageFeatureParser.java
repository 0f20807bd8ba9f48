package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;

/**
 * Language features of C and C++.
 */
public class CppLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** The token types of primitive type keywords. */
	public static final Set<ETokenType> PRIMITIVE_TYPE_TOKENS = EnumSet.of(ETokenType.VOID);

	/** The further token types that can be part of a type. */
	public static final Set<ETokenType> ADDITIONAL_TYPE_TOKENS = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.CONST,
			ETokenType.STATIC, ETokenType.EXTERN, ETokenType.SCOPE, ETokenType.MULT, ETokenType.AND, ETokenType.GT);

	/** Regular expression of a valid identifier. */
	public static final String VALID_IDENTIFIER_PATTERN = "[a-zA-Z_][a-zA-Z0-9_]*";

	/** The file extensions of C (not C++) files. */
	private static final Set<String> C_EXTENSIONS = Set.of("c", "h");

	/** Words that only occur in C++ code. */
	private static final Set<String> CPP_ONLY_WORDS = Set.of("class", "namespace", "template", "typename",
			"public", "private", "protected", "virtual", "operator", "new", "delete", "this", "using", "nullptr",
			"constexpr", "override", "explicit", "friend", "mutable", "throw", "try", "catch");

	/** Names of statements that end a switch clause. */
	private static final Set<String> EXIT_STATEMENT_NAMES = Set.of("break", "return", "throw", "continue", "goto");

	/** Words that are modifiers and no type. */
	private static final Set<String> MODIFIER_WORDS = Set.of("static", "extern", "const", "volatile", "register",
			"inline", "virtual", "explicit", "mutable", "constexpr", "thread_local", "friend", "typedef", "auto");

	/** Constructor. */
	/* package */ CppLanguageFeatureParser() {
	}

	/** {@inheritDoc} */
	@Override
	protected Set<String> getConstantModifiers() {
		return Set.of("const", "constexpr");
	}

	/**
	 * Returns whether the file is C++ (and not C): files with other extensions than <code>.c</code> and
	 * <code>.h</code> are C++; for those, the tokens decide.
	 */
	public static boolean isCpp(String uniformPath, List<IToken> tokens) {
		String extension = uniformPath.substring(uniformPath.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		if (!C_EXTENSIONS.contains(extension)) {
			return true;
		}
		for (IToken token : tokens) {
			if (CPP_ONLY_WORDS.contains(token.getText()) || token.getType() == ETokenType.SCOPE) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the entity is a method that belongs to a class (in the class or qualified outside). */
	public static boolean isCppMethod(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.METHOD) {
			return false;
		}
		ShallowEntity parent = entity.getParent();
		if (parent != null && parent.getType() == EShallowEntityType.TYPE) {
			return true;
		}
		List<IToken> tokens = entity.ownStartTokens();
		int paren = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);
		return paren >= 2 && tokens.get(paren - 2).getType() == ETokenType.SCOPE;
	}

	/** Returns whether the function or constructor is deleted or defaulted (<code>= delete</code>/<code>= default</code>). */
	public static boolean isCpp11DeletedFunctionOrConstructor(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.EQ) {
				String next = tokens.get(i + 1).getText();
				if ("delete".equals(next) || "default".equals(next)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Returns whether the method is declared noreturn. */
	public static boolean isNoreturn(ShallowEntity method) {
		for (IToken token : method.ownStartTokens()) {
			String text = token.getText();
			if ("noreturn".equals(text) || "_Noreturn".equals(text) || "__noreturn__".equals(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether the statement ends a switch clause unconditionally: break (unless in a nested switch, where it
	 * only leaves that switch), return, throw, continue, goto, or a call of one of the given exit functions.
	 */
	public static boolean isUnconditionalSwitchExit(ShallowEntity statement, Set<String> exitFunctionNames,
			boolean isNestedSwitch) {
		if (statement.getType() != EShallowEntityType.STATEMENT || statement.hasChildren()) {
			return false;
		}
		String name = statement.getName();
		if ("break".equals(name)) {
			return !isNestedSwitch;
		}
		return isCaseOrDefaultExitStatement(statement, exitFunctionNames, isNestedSwitch);
	}

	/**
	 * Returns whether the statement leaves a case or default clause: a jump statement or a call of one of the given
	 * exit functions.
	 */
	public static boolean isCaseOrDefaultExitStatement(ShallowEntity statement, Set<String> exitFunctionNames,
			boolean isNestedSwitch) {
		if (statement.getType() != EShallowEntityType.STATEMENT || statement.hasChildren()) {
			return false;
		}
		String name = statement.getName();
		if (name == null) {
			return false;
		}
		if (EXIT_STATEMENT_NAMES.contains(name)) {
			return !("break".equals(name) && isNestedSwitch);
		}
		List<IToken> tokens = statement.ownStartTokens();
		return exitFunctionNames.contains(name) && tokens.size() > 1
				&& tokens.get(1).getType() == ETokenType.LPAREN;
	}

	/** Returns whether the method entity is a declaration without body. */
	public boolean isFunctionDeclaration(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.METHOD && !entity.hasChildren()
				&& TokenStreamUtils.endsWith(entity.ownStartTokens(), ETokenType.SEMICOLON);
	}

	/** Returns whether the method is virtual. */
	public boolean isVirtual(ShallowEntity entity) {
		for (IToken token : entity.ownStartTokens()) {
			if ("virtual".equals(token.getText())) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the method's return type is <code>void</code> (not a pointer to void). */
	public boolean hasVoidReturnType(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		int paren = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);
		if (paren < 0) {
			return false;
		}
		for (int i = 0; i < paren; i++) {
			if (tokens.get(i).getType() == ETokenType.VOID) {
				return i + 1 >= paren || tokens.get(i + 1).getType() != ETokenType.MULT;
			}
		}
		return false;
	}

	/** Returns whether the type is a top-level class (not nested in another type or a function). */
	public boolean isTopLevelClass(ShallowEntity type) {
		if (type.getType() != EShallowEntityType.TYPE || !Set.of("class", "struct").contains(type.getSubtype())) {
			return false;
		}
		for (ShallowEntity parent = type.getParent(); parent != null; parent = parent.getParent()) {
			if (parent.getType() == EShallowEntityType.TYPE || parent.getType() == EShallowEntityType.METHOD) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits the tokens of a declaration without its name into the modifiers and the type. The type is
	 * <code>null</code> if the tokens contain no type.
	 */
	public Pair<List<String>, String> getModifiersAndTypeFromTokens(List<IToken> tokens) {
		List<String> modifiers = new ArrayList<>();
		StringBuilder type = new StringBuilder();
		for (IToken token : tokens) {
			if (MODIFIER_WORDS.contains(token.getText())) {
				modifiers.add(token.getText());
			} else {
				if (type.length() > 0) {
					type.append(' ');
				}
				type.append(token.getText());
			}
		}
		return new Pair<>(modifiers, type.length() == 0 ? null : type.toString());
	}
}
