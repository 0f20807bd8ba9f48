package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.abap.AbapTypeInfoExtractor;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Helper methods that determine which statements are allowed in the resulting
 * coverage volume.
 */
public class CoverableStatementUtils {

	/**
	 * Statements that contain none of these tokens (no assignment, call, shift or in-place update)
	 * are treated as plain declarations, e.g. "int x;".
	 */
	private static final EnumSet<ETokenType> COVERAGE_REQUIRED_TOKENTYPES = //
			EnumSet.of(ETokenType.EQ, ETokenType.LPAREN,
					// Shifts, increments, decrements and combined assignments.
					ETokenType.LSHIFT, ETokenType.PLUSPLUS, ETokenType.MINUSMINUS, ETokenType.PLUSEQ,
					ETokenType.MINUSEQ, ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ, ETokenType.POWEREQ,
					ETokenType.XOREQ, ETokenType.ANDEQ, ETokenType.OREQ);

	/**
	 * A statement starting with one of these is always kept, even though "return;" or "break;"
	 * contains no required token.
	 */
	private static final EnumSet<ETokenType> JUMP_KEYWORDS = EnumSet.of(ETokenType.BREAK, ETokenType.CONTINUE,
			ETokenType.RETURN, ETokenType.YIELD);

	/**
	 * Subentity types that should be filtered out directly.
	 */
	private static final Set<String> FILTERED_SUBTYPES = CollectionUtils.asHashSet("else", "try", "finally", "ranges",
			"field-groups", "types", "except", "property");

	/**
	 * Removes all statements that are obviously non-coverable.
	 */
	public static Collection<ShallowEntity> filterNonCoverableStatements(List<ShallowEntity> entities) {
		return CollectionUtils.filter(entities, entity -> !isNonCoverableEntity(entity));
	}

	/**
	 * Decides whether an entity is non-coverable, i.e. such statements must
	 * never appear in a coverage report.
	 */
	private static boolean isNonCoverableEntity(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();

		// Entities without tokens are dropped here, before language detection reads the tokens.
		if (tokens.isEmpty()) {
			return true;
		}

		if (FILTERED_SUBTYPES.contains(entity.getSubtype())) {
			return true;
		}

		switch (TokenStreamUtils.getLanguage(tokens)) {
		case ABAP:
			return isNonCoverableAbapStatement(entity);
		case CPP:
			return isNonCoverableDeclaration(entity) || isNonCoverableCStatement(entity);
		case ADA:
			return isWhenWithinCase(entity);
		case IEC61131:
			// Only statements are coverable in IEC61131.
			return entity.getType() != EShallowEntityType.STATEMENT;
		// Groovy and Python keep everything that passes the subtype filter.
		case GROOVY:
		case PYTHON:
			return false;

		default:
			return isNonCoverableDeclaration(entity);
		}
	}

	private static boolean isNonCoverableCStatement(ShallowEntity entity) {
		if (entity.getType() == EShallowEntityType.ATTRIBUTE) {
			if ("global variable".equals(entity.getSubtype())) {
				return true;
			}

			// Expects a parent to always have a non-null subtype.
			if (entity.getParent() != null && entity.getParent().getSubtype().equals("struct")) {
				return true;
			}

			if ("enum literal".equals(entity.getSubtype())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decides heuristically whether a statement is a declaration that does not
	 * need to be covered.
	 */
	private static boolean isNonCoverableDeclaration(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();

		if (tokens.isEmpty()) {
			return true;
		}

		ELanguage language = TokenStreamUtils.getLanguage(tokens);

		if (JUMP_KEYWORDS.contains(tokens.get(0).getType())) {
			return false;
		}

		// Kotlin skips this token filter; for Kotlin only top-level const declarations are dropped
		// below.
		if (language != ELanguage.KOTLIN) {
			if (!TokenStreamUtils.containsAny(tokens, COVERAGE_REQUIRED_TOKENTYPES)) {
				return true;
			}
		}

		if (language == ELanguage.CS && TokenStreamUtils.contains(tokens, ETokenType.CONST)) {
			return true;
		}

		if (language == ELanguage.JAVA && isPrimitiveJavaConstant(tokens)) {
			return true;
		}

		if (language == ELanguage.KOTLIN && isTopLevelKotlinConstant(entity, tokens)) {
			return true;
		}

		if (language == ELanguage.JAVASCRIPT && isJavaScriptEmptyInterfaceAttribute(entity)) {
			return true;
		}

		return false;
	}

	/**
	 * TypeScript does not allow function (=body) definitions inside an interface, meaning that there are only
	 * declarations.
	 */
	private static boolean isJavaScriptEmptyInterfaceAttribute(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.ATTRIBUTE && entity.getChildren().isEmpty() && entity
				.getParent() != null && entity.getParent().getType() == EShallowEntityType.TYPE && entity.getParent()
				.getSubtype().equals("interface");
	}

	/**
	 * Check if statement is constant primitive field declaration.
	 */
	private static boolean isPrimitiveJavaConstant(List<IToken> tokens) {
		// At least three tokens are needed for the index arithmetic below.
		if (tokens.size() < 3 || !TokenStreamUtils.containsAll(tokens, ETokenType.STATIC, ETokenType.FINAL)) {
			return false;
		}
		// This check is fuzzy: only a single literal or identifier directly assigned at the end of the statement
		// is accepted as constant value.
		if (tokens.get(tokens.size() - 3).getType() != ETokenType.EQ) {
			return false;
		}
		ETokenType assignedValueType = tokens.get(tokens.size() - 2).getType();
		// "= OTHER;" counts as a constant, while "= a + b;" does not.
		return assignedValueType.isLiteral() || assignedValueType == ETokenType.IDENTIFIER;
	}

	private static boolean isTopLevelKotlinConstant(ShallowEntity statement, List<IToken> tokens) {
		// Only top-level declarations count; a const inside an object has a parent.
		return statement.getParent() == null && TokenStreamUtils.contains(tokens, ETokenType.CONST);
	}

	/**
	 * @return True if the statement is an ABAP declaration that doesn't need to be covered.
	 */
	private static boolean isNonCoverableAbapStatement(ShallowEntity statement) {
		String subtype = statement.getSubtype();
		if (AbapTypeInfoExtractor.VARIABLE_DECLARATION_SUBTYPES.contains(subtype)) {
			return true;
		}

		return false;
	}

	/**
	 * @return true iff element is a when-element within a case-element.
	 */
	private static boolean isWhenWithinCase(ShallowEntity element) {
		// Subtypes are compared case-insensitively.
		return "when".equalsIgnoreCase(element.getSubtype()) && element.getParent() != null
				&& "case".equalsIgnoreCase(element.getParent().getSubtype());
	}
}
