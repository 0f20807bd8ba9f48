/*
 * Reports blocks whose braces have nothing between them. execute walks every entity of the
 * filtered, preprocessed tree. shouldReport first applies the two options and a JavaScript
 * @abstract exception. getBracesOfBlockIfEmpty then looks for an adjacent opening and closing
 * brace at the start of a do statement or at the end of other block-bearing entities. The block is
 * skipped if a comment lies between the braces or if the unpreprocessed tokens hold something
 * there. Brace offsets tie the entity tokens, the preprocessed file tokens and the unpreprocessed
 * tokens together.
 */
package eu.galriro.check.general;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Checks that empty block statements (like try, if, while, etc.) are not
 * allowed.
 * 
 */
@SuppressWarnings("restriction")
@Check(name = EmptyBlockCheck.CHECK_NAME, description = "Empty blocks are typically not required and can confuse the reader as it is unclear if the empty block was intended or should be filled later on."
		+ " To clarify this, developers should place an explanatory comment into the block.",
		defaultEnablement = EFindingEnablement.YELLOW, groupName = "Bad practice", languages = { ELanguage.JAVA,
				ELanguage.CPP, ELanguage.CS, ELanguage.JAVASCRIPT })
public class EmptyBlockCheck extends CheckImplementationBase {

	/** Subtypes of statements that end with a block. */
	private static final UnmodifiableSet<String> STATEMENT_SUBTYPES_ENDING_WITH_BLOCK = CollectionUtils.asUnmodifiableHashSet("if",
			"else", "else if", "switch", "for", "foreach", "while", "anonymous block", "with", "try", "catch", "finally",
			"lock", "synchronized", "fixed", "using", "checked", "unchecked", "unsafe");

	// Referenced by the Check annotation as the check's name.
	public static final String CHECK_NAME = "Empty blocks";

	/** If true, empty methods are allowed */
	@CheckOption(name = "Empty blocks: allow empty methods", description = "If this option is enabled, empty methods are still allowed even if they technically are empty blocks.")
	private boolean allowEmptyMethods = false;

	/** If true, empty types are allowed */
	@CheckOption(name = "Empty blocks: allow empty types", description = "If this option is enabled, empty types are still allowed even if they technically are empty blocks.")
	private boolean allowEmptyTypes = false;

	@Override
	public void execute() throws CheckException {

		// Both the comment scan and the @abstract lookup search this list by offset, so it comes
		// from the same preprocessed view as the tree.
		List<IToken> fileTokens = context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);

		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(
				context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED))) {
			// The options are applied before any brace lookup, so excluded entity kinds cost no
			// further work.
			if (!shouldReport(fileTokens, entity)) {
				continue;
			}

			Pair<Integer, Integer> bracesOffsets = getBracesOfBlockIfEmpty(entity);
			// A null result means no adjacent brace pair sits at the position this entity kind
			// expects.
			if (bracesOffsets == null) {
				continue;
			}

			int openingBraceOffset = bracesOffsets.getFirst();
			int closingBraceOffset = bracesOffsets.getSecond();
			if (containtsCommentsBetweenOffsets(fileTokens, openingBraceOffset, closingBraceOffset)) {
				continue;
			}

			// Code that is present before preprocessing but removed by it also counts as content,
			// so the braces are checked again in the unpreprocessed tokens.
			if (containsCodeBetweenOffsetsBeforePreprocessing(openingBraceOffset, closingBraceOffset)) {
				continue;
			}

			// The finding spans from the opening brace offset to the closing brace offset in the
			// filtered content.
			context.createFindingForOffsets(constructMessage(entity), openingBraceOffset, closingBraceOffset,
					ECodeViewOption.ETextViewOption.FILTERED_CONTENT);
		}
	}

	// Finds the opening brace by offset in the unpreprocessed tokens and reports code when the
	// next token is not at the closing brace offset. If the brace is the last token, the method
	// returns false.
	private boolean containsCodeBetweenOffsetsBeforePreprocessing(int startOffset, int endOffset) throws CheckException {
		List<IToken> unpreprocessedTokens = context.getTokens(ECodeViewOption.FILTERED);
		int startIndex = TokenStreamUtils.indexOfByOffset(unpreprocessedTokens, startOffset);
		return startIndex + 1 < unpreprocessedTokens.size() && 
				unpreprocessedTokens.get(startIndex + 1).getOffset() != endOffset;
	}

	/**
	 * Returns the offsets of the braces of the entity's leading or trailing
	 * block if that block is empty, otherwise null.
	 */
	private static Pair<Integer, Integer> getBracesOfBlockIfEmpty(ShallowEntity entity) {
		// do statements are tested first because their block comes at the start, e.g. do {} while
		// (x);.
		if (isEntityThatBeginsWithBlock(entity)) {
			return getBracesOfEmptyBlockAtBeginning(entity);
		}

		if (isEntityThatEndsWithBlock(entity)) {
			return getBracesOfEmptyBlockAtEnd(entity);
		}
		// Entity kinds that match neither shape are never checked.
		return null;
	}

	private static boolean isEntityThatBeginsWithBlock(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.STATEMENT && "do".equals(entity.getSubtype());
	}

	private static boolean isEntityThatEndsWithBlock(ShallowEntity entity) {
		switch (entity.getType()) {
		// Modules and types always qualify, methods qualify unless abstract, and statements
		// qualify only with a subtype from the set.
		case MODULE:
		case TYPE:
			return true;
		case METHOD:
			return !"abstract".equals(entity.getSubtype());
		case STATEMENT:
			return STATEMENT_SUBTYPES_ENDING_WITH_BLOCK.contains(entity.getSubtype());
		default:
			return false;
		}
	}

	private static Pair<Integer, Integer> getBracesOfEmptyBlockAtBeginning(ShallowEntity entity) {
		UnmodifiableList<IToken> entityTokens = entity.includedTokens();

		// The first opening brace must be token 0 or 1. For do {} while (x); the tokens are do, {,
		// }, so the brace is at index 1.
		int openingBraceIndex = TokenStreamUtils.firstTokenOfType(entityTokens, ETokenType.LBRACE);
		if (openingBraceIndex == -1) {
			return null;
		}

		if (openingBraceIndex != 0 && openingBraceIndex != 1) {
			return null;
		}

		int closingBraceIndex = TokenStreamUtils.firstTokenOfType(entityTokens, ETokenType.RBRACE);
		if (closingBraceIndex == -1) {
			return null;
		}

		// The first closing brace must directly follow the opening one; { a(); } leaves a gap, so
		// the result is null.
		if (openingBraceIndex != closingBraceIndex - 1) {
			return null;
		}
		// The closing index is passed first and the opening index second, matching indexToOffsets.
		return indexToOffsets(entityTokens, closingBraceIndex, openingBraceIndex);
	}

	private static Pair<Integer, Integer> getBracesOfEmptyBlockAtEnd(ShallowEntity entity) {
		UnmodifiableList<IToken> entityTokens = entity.includedTokens();
		// The last closing brace must be the final token or the one before it, which allows one
		// trailing token such as a semicolon.
		int closingBraceIndex = TokenStreamUtils.lastTokenOfType(entityTokens, ETokenType.RBRACE);
		if (closingBraceIndex == -1) {
			return null;
		}

		if (closingBraceIndex != entityTokens.size() - 1 && closingBraceIndex != entityTokens.size() - 2) {
			return null;
		}

		int openingBraceIndex = TokenStreamUtils.lastTokenOfType(entityTokens, ETokenType.LBRACE);
		if (openingBraceIndex == -1) {
			return null;
		}

		// The last opening brace must sit directly before that closing brace; otherwise the block
		// holds tokens.
		if (openingBraceIndex != closingBraceIndex - 1) {
			return null;
		}
		// check if its an indexer on an expression
		if (openingBraceIndex > 0 && entityTokens.get(openingBraceIndex - 1).getType() == ETokenType.RBRACK) {
			// Array-Declarations ("{ }" preceded by "]") are ignored.
			return null;
		}

		return indexToOffsets(entityTokens, closingBraceIndex, openingBraceIndex);
	}

	// Parameter first is the closing brace index and second the opening one; the returned pair
	// holds the opening offset first.
	private static Pair<Integer, Integer> indexToOffsets(UnmodifiableList<IToken> tokens, int first, int second) {
		IToken openingBrace = tokens.get(second);
		IToken closingBrace = tokens.get(first);
		return Pair.createPair(openingBrace.getOffset(), closingBrace.getOffset());
	}

	/**
	 * Returns true if the given range of tokens contains comments.
	 * 
	 * @param startOffset
	 *            The offset of the starting curly brace.
	 * 
	 * @param endOffset
	 *            The offset of the ending curly brace.
	 */
	private static boolean containtsCommentsBetweenOffsets(List<IToken> rawTokens, int startOffset,
			int endOffset) {
		// Scanning starts after the token at startOffset, because continue skips the brace itself.
		// It returns true at the first comment and false on reaching the token at endOffset.
		boolean active = false;
		for (IToken token : rawTokens) {
			if (token.getOffset() == startOffset) {
				active = true;
				continue;
			}
			if (active) {
				if (TokenUtils.isCommentToken(token)) {
					return true;
				}
			}
			if (token.getOffset() == endOffset) {
				return false;
			}
		}
		// Reached only if no token has endOffset; the assertion flags that.
		CCSMAssert.fail("Didn't find a token with endOffset");
		return false;
	}

	/** Checks if a finding should be created for the given ShallowEntity. */
	private boolean shouldReport(List<IToken> fileTokens, ShallowEntity entity) {
		switch (entity.getType()) {
		case TYPE:
			return !allowEmptyTypes;

		case METHOD:
			// Non-abstract methods are checked unless the option allows them, and a JavaScript
			// method documented with @abstract is also exempt.
			return !allowEmptyMethods && !isAbstractJavaScript(fileTokens, entity);

		default:
			return true;
		}
	}

	private static boolean isAbstractJavaScript(List<IToken> fileTokens, ShallowEntity entity) {
		if (TokenStreamUtils.getLanguage(entity.getAllTokens()) != ELanguage.JAVASCRIPT) {
			return false;
		}
		int startTokenOffset = entity.getStartOffset();
		int startTokenIndexInFileTokens = findIndexOfTokenWithOffset(fileTokens, startTokenOffset);
		// The lookup fails in two cases, -1 when no token has that offset and 0 when the method is
		// the first token, and both give false.
		if (startTokenIndexInFileTokens <= 0) {
			return false;
		}
		IToken potentialCommentToken = fileTokens.get(startTokenIndexInFileTokens - 1);
		return potentialCommentToken.getType() == ETokenType.DOCUMENTATION_COMMENT
				&& potentialCommentToken.getText().contains("@abstract");
	}

	private static int findIndexOfTokenWithOffset(List<IToken> fileTokens, int offset) {
		// Linear scan that stops with -1 as soon as a token's offset passes the target, so the
		// tokens must be ordered by offset.
		for (int i = 0; i < fileTokens.size(); i++) {
			int currentOffset = fileTokens.get(i).getOffset();
			if (currentOffset == offset) {
				return i;
			}
			if (currentOffset > offset) {
				return -1;
			}
		}
		return -1;
	}

	/** Creates a finding message. */
	private static String constructMessage(ShallowEntity entity) {
		// execute calls getType on the entity before this point, so it is non-null here and the
		// message always carries the subtype, e.g. "Empty block: if".
		String message = "Empty block";
		if (entity != null) {
			message += ": " + entity.getSubtype();
		}
		return message;
	}

}
