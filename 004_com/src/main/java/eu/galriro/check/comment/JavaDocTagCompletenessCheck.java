package eu.galriro.check.comment;

import eu.galriro.check.base.CommentCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Check that verifies correct usage of javadoc tags.
 */
@Check(name = "Incorrect JavaDoc usage", description = "Incorrect used JavaDoc tags clutter comments and make them less useable", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW,  languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class JavaDocTagCompletenessCheck extends CommentCheckBase {

	/** The documentation comment currently processed, used for creating findings */
	private IToken commentToken;
	/** A list containing all tokens of a Java file */
	private List<IToken> contextTokens;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void processComment(IToken token, int startLine, int endLine) throws CheckException {
		// Only documentation comments are examined; other comments are ignored.
		if (token.getType() != ETokenType.DOCUMENTATION_COMMENT) {
			return;
		}
		this.commentToken = token;
		// Set before getRelatedEntity, which reads contextTokens; commentToken is where later
		// findings are attached.
		this.contextTokens = context.getTokens();
		Optional<ShallowEntity> relatedEntity = getRelatedEntity(token);
		if (!relatedEntity.isPresent()) {
			return;
		}
		// The comment content is rescanned as JAVADOC so that tags become separate tokens.
		List<IToken> commentTokens = ScannerUtils
				.getTokens(this.context.getLanguage().getCommentContent(token.getText()), ELanguage.JAVADOC);
		checkComment(token, commentTokens, relatedEntity.get());
	}


	/**
	 * Verifies the JavaDoc of an entity for incorrect usage of tags.
	 * 
	 * @param commentToken
	 *            The {@link ETokenType#DOCUMENTATION_COMMENT} token to be checked
	 * @param relatedEntity
	 *            The {@link ShallowEntity} the JavaDoc is attached to.
	 * @param commentTokens
	 *            A list of {@link IToken tokens} from the content of the JavaDoc. Prevented from being null by
	 *            {@link #processComment(IToken, int, int)}
	 */
	private void checkComment(IToken commentToken, List<IToken> commentTokens, ShallowEntity relatedEntity)
			throws CheckException {
		// A set, so each misused tag is reported once per comment however often it occurs.
		Set<EJavaDocTag> misusages = check(commentTokens, relatedEntity);

		if (!misusages.isEmpty()) {
			// Sorted so the message text does not depend on HashSet order.
			String infoText = String.join(", ", misusages.stream().map(tag -> tag.toString()).sorted()
					.collect(Collectors.toList()));
			createFinding("Incorrect JavaDoc Tags: " + infoText, commentToken);
		}
	}

	/**
	 * Extracts the related entity for the JavaDoc by looking for the {@link ShallowEntity} in the AST that starts with
	 * the first token following the comment
	 */
	private Optional<ShallowEntity> getRelatedEntity(IToken token) throws CheckException {
		// Index of the token right after the comment; it equals the size when the comment is the
		// last token.
		int index = contextTokens.indexOf(token)+1;

		// There's no entity following the comment so there's nothing to check
		if (index == contextTokens.size()) {
			return Optional.empty();
		}

		IToken nextToken = contextTokens.get(index);
		// Null becomes empty, so a comment not directly followed by an entity start is skipped.
		return Optional.ofNullable(getEntity(nextToken, context.getAbstractSyntaxTree()));
	}

	/**
	 * Searches for the entity starting precisely with the next token. Searching for it recursively with all
	 * entities' children if the next token was found inside that entity
	 * 
	 * @param ast
	 *            The current list of entities the token should be related to
	 * @param nextToken
	 *            The token which an entity should start with
	 * @return The {@link ShallowEntity} if it exists inside the given {@code ast} or {@code null} if it doesn't exist
	 *         in this tree
	 */
	private static ShallowEntity getEntity(IToken nextToken, List<ShallowEntity> ast) {
		for (int i = 0; i < ast.size(); i++) {
			ShallowEntity entity = ast.get(i);
			// 0 means the entity starts with the token, a positive index means the token lies
			// inside it, and -1 means look at the next sibling.
			int index = entity.includedTokens().indexOf(nextToken);
			switch (index) {
			case -1:
				break;
			case 0:
				// skip META entities
				if (ast.get(i).getType() == EShallowEntityType.META) {
					break;
				}
				return ast.get(i);
			default:
				// Only the first entity containing the token is searched further; a null from its
				// children is returned as is.
				return getEntity(nextToken, entity.getChildren());
			}
		}
		return null;
	}

	/**
	 * Method that cycles through the comment tokens and cuts out all text blocks that aren't relevant for checking for
	 * misuses of tags.
	 * 
	 * @param commentTokens
	 *            content of the JavaDoc comment
	 * @param relatedEntity
	 *            {@link ShallowEntity} the JavaDoc belongs to.
	 * @return A {@link Set} of {@link EJavaDocTag} that have some kind of misuse in the JavaDoc.
	 */
	private Set<EJavaDocTag> check(List<IToken> commentTokens, ShallowEntity relatedEntity)
			throws CheckException {
		Set<EJavaDocTag> misusages = new HashSet<>();
		for (int i = 0; i < commentTokens.size(); i++) {
			IToken token = commentTokens.get(i);
			if (EJavaDocTag.TAG_TOKEN_TYPES.contains(token.getType())) {
				// The returned index is where scanning resumes; the loop's increment then steps
				// past it.
				i = handleJavaDocTag(i, commentTokens, relatedEntity, misusages);
			}
		}
		return misusages;
	}

	/**
	 * Method that isolates the relevant parts of inline and normal tags, checks them and when they are wrong adds them
	 * to the set.
	 * 
	 * @param tagSequenceStartIndex
	 *             The current index at the start of a tag
	 * @param commentTokens
	 *             The Java doc tokens
	 * @param relatedEntity
	 *             The entity related to the comment tokens
	 * @param misusages
	 *             The misused tags the method adds to
	 * 
	 * @return The index from which scanning for further tags continues.
	 */
	private int handleJavaDocTag(int tagSequenceStartIndex, List<IToken> commentTokens, ShallowEntity relatedEntity,
			Set<EJavaDocTag> misusages) throws CheckException {
		IToken token = commentTokens.get(tagSequenceStartIndex);

		Optional<EJavaDocTag> javaDocTag = EJavaDocTag.getByTagName(token);

		// cancel if there's no javadoc tag to check
		if (!javaDocTag.isPresent()) {
			// Unknown tag names are left unchanged so scanning simply continues after them.
			return tagSequenceStartIndex;
		}

		int tagSequenceEndIndex = tagSequenceStartIndex;

		// handle nesting in inline tags
		if (token.getType() == ETokenType.JAVADOC_INLINE_TAG) {
			tagSequenceEndIndex = handleInlineTag(tagSequenceEndIndex, commentTokens);

			// cancel checking if inline tag isn't fully closed because something might happen invisible to the check.
			if (tagSequenceEndIndex == -1) {
				misusages.add(javaDocTag.get());
				// Returning the size ends scanning of this comment.
				return commentTokens.size();
			}
			// If the inline tag is closed correctly we switch one ahead to check the tag sequence for correctness
			// without an ending '}'
			tagSequenceEndIndex++;
		} else if (token.getType() == ETokenType.JAVADOC_TAG) {
			// A block tag's sequence runs up to the next block tag, so any inline tags in its
			// description are included.
			tagSequenceEndIndex = handleTag(tagSequenceEndIndex, commentTokens);
		}

		// check the tag sequence and skip it if it's correct
		if (!javaDocTag.get().check(commentTokens.subList(tagSequenceStartIndex, tagSequenceEndIndex),
				relatedEntity)) {
			// A param tag that fails only because its name is not declared gets its own finding
			// naming the parameter instead of joining the grouped tag list.
			if(isDocumentedParamUndefined(tagSequenceStartIndex, commentTokens, javaDocTag)) {
				this.createFinding("@param: Parameter " + commentTokens.get(tagSequenceStartIndex+1).getText() + " is not declared", commentToken);
			} else {
				misusages.add(javaDocTag.get());
			}
		}
		// set index to the last object of the javadoc tag to not miss catching other javadoc tags in the description
		if (token.getType() == ETokenType.JAVADOC_INLINE_TAG) {
			// Inline tags resume after their sequence; block tags resume right after the tag token
			// so inline tags in the description are still checked.
			return tagSequenceEndIndex;
		} else {
			return tagSequenceStartIndex;
		}
	}
	/**
	 * Returns whether the javaDocTag is correct, but the parameter/generic name is wrong.
	 */
	/* package */ boolean isDocumentedParamUndefined(int sequenceStartIndex, List<IToken> commentTokens,
			Optional<EJavaDocTag> misusedJavaDocTag) {
		// @ParamTag Word EOL Word
		return misusedJavaDocTag.get() == EJavaDocTag.PARAM && TokenStreamUtils.hasTokenTypeSequence(commentTokens,
				sequenceStartIndex + 1, ETokenType.WORD, ETokenType.EOL, ETokenType.WORD);
	}

	/**
	 * Method that tries to skip nested inline tags and checks if they are nested or not closed.
	 * 
	 * @param i
	 *            The current index at the start of a inline tag
	 * @param commentTokens
	 *            The Java doc tokens
	 * @return The index of the closing brace of the inline tag or -1 if it isn't closed.
	 */
	private int handleInlineTag(int i, List<IToken> commentTokens) throws CheckException {
		// JavaDoc tags are closed/opened with Braces
		int index = TokenStreamUtils.findMatchingClosingToken(commentTokens, i + 1,
				EJavaDocParameter.OPENING_TOKEN_TYPES, EJavaDocParameter.CLOSING_TOKEN_TYPES);

		// If new opening inline tag is in the way create error
		int nextInlineTag = TokenStreamUtils.firstTokenOfType(commentTokens, i + 1, index,
				ETokenType.JAVADOC_INLINE_TAG);
		// Nesting is reported separately on every occurrence; the tag itself is still checked
		// afterwards.
		if (nextInlineTag != -1) {
			this.createFinding("Nesting inline JavaDoc tags", commentToken);
		}

		// -1 when no closing token is found, which the caller treats as an unclosed tag.
		return index;
	}

	/**
	 * Method that finds the next block tag in order to split checking from the current tag
	 * 
	 * @param i
	 *            The current index at the start of a tag
	 * @param commentTokens
	 *            The Java doc tokens
	 * @return The index of the next tag or token stream length when the current one is the last tag
	 */
	private static int handleTag(int i, List<IToken> commentTokens) {
		// Starts at i + 1 so the current tag is not found again.
		int index = TokenStreamUtils.firstTokenOfType(commentTokens, i + 1, ETokenType.JAVADOC_TAG);
		if (index == -1) {
			// The last block tag extends to the end of the comment.
			return commentTokens.size();
		}

		return index;
	}

}
