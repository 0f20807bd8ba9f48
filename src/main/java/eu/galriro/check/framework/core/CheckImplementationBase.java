package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.xpath.ShallowEntityXPath;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;

import java.util.List;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of all checks. A check is annotated with {@link Check}, gets its {@link ICheckContext} before it runs,
 * and reports findings through the createFinding methods.
 */
public abstract class CheckImplementationBase {

	/** The context of the file that is being analyzed. */
	protected ICheckContext context;

	/** Sets the context that the check runs in. */
	/* package */ void setContext(ICheckContext context) {
		this.context = context;
	}

	/** Initializes the check once, after its options have been set and before it runs on the first file. */
	public void initialize() throws CheckException {
		// nothing to do by default
	}

	/** Analyzes the file of the current context. */
	public abstract void execute() throws CheckException;

	/** Returns the view of the code that the check works on. */
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED;
	}

	/** Selects the entities matching the XPath expression, starting at the root of the check's code view. */
	protected List<ShallowEntity> select(String xPathExpression) throws CheckException {
		return select(context.getRootEntity(getCodeViewOption()), xPathExpression);
	}

	/** Selects the entities matching the XPath expression, evaluated relative to the given entity. */
	public static List<ShallowEntity> select(ShallowEntity entity, String xPathExpression) throws CheckException {
		return ShallowEntityXPath.select(entity, xPathExpression);
	}

	/** Selects the entities matching the XPath expression in the unfiltered and preprocessed syntax tree. */
	protected List<ShallowEntity> selectUnfilteredPreProcessed(String xPathExpression) throws CheckException {
		return select(context.getRootEntity(ECodeViewOption.UNFILTERED_PREPROCESSED), xPathExpression);
	}

	/** Returns an XPath expression that selects all entities of the type with one of the subtypes. */
	protected static String createSelectionPattern(EShallowEntityType type, String... subtypes) {
		StringBuilder pattern = new StringBuilder("//").append(type.name());
		if (subtypes.length > 0) {
			pattern.append('[');
			for (int i = 0; i < subtypes.length; i++) {
				if (i > 0) {
					pattern.append(" or ");
				}
				pattern.append("subtype('").append(subtypes[i]).append("')");
			}
			pattern.append(']');
		}
		return pattern.toString();
	}

	/** Returns whether the analyzed file is C++ (and not C). */
	protected boolean isCpp() {
		return CppLanguageFeatureParser.isCpp(context.getUniformPath(), context.getTokens(getCodeViewOption()));
	}

	/** Creates a finding for the whole file (its first line). */
	protected void createFinding(String message) throws CheckException {
		context.createFindingForLines(message, 1, 1);
	}

	/** Creates a finding for the given 1-based line. */
	protected void createFinding(String message, int line) throws CheckException {
		context.createFindingForLines(message, line, line);
	}

	/** Creates a finding for the given 1-based lines (both inclusive). */
	protected void createFinding(String message, int startLine, int endLine) throws CheckException {
		context.createFindingForLines(message, startLine, endLine);
	}

	/** Creates a finding spanning the lines of the given entity. */
	protected void createFinding(String message, ShallowEntity entity) throws CheckException {
		context.createFindingForLines(message, entity.getStartLine(), entity.getEndLine());
	}

	/** Creates a finding on the first line of the given entity. */
	protected void createFindingOnFirstLine(String message, ShallowEntity entity) throws CheckException {
		context.createFindingForLines(message, entity.getStartLine(), entity.getStartLine());
	}

	/** Creates a finding for the region of the given token in the check's text view. */
	protected void createFinding(String message, IToken token) throws CheckException {
		context.createFindingForOffsets(message, token.getOffset(), token.getEndOffset(), getTextViewOption());
	}

	/** Creates a finding for the region from the start of the first to the end of the second token. */
	protected void createFinding(String message, IToken startToken, IToken endToken) throws CheckException {
		context.createFindingForOffsets(message, startToken.getOffset(), endToken.getEndOffset(),
				getTextViewOption());
	}

	/** Creates a finding for the region from the first to the last of the tokens. */
	protected void createFinding(String message, List<IToken> tokens) throws CheckException {
		if (tokens.isEmpty()) {
			createFinding(message);
			return;
		}
		createFinding(message, tokens.get(0), tokens.get(tokens.size() - 1));
	}

	/** Returns a builder for finding locations. */
	protected LocationBuilder buildLocation() {
		return new LocationBuilder();
	}

	/** Returns a builder for a finding with the message at the location. */
	protected FindingBuilder buildFinding(String message, TokenRegion location) {
		return new FindingBuilder(message, location);
	}

	/**
	 * Creates the finding for an issue shown at several sibling locations, each given by its first and last token; a
	 * finding is created for each location.
	 */
	protected void createFindingForSiblings(String message, PairList<IToken, IToken> locations)
			throws CheckException {
		for (Pair<IToken, IToken> location : locations) {
			createFinding(message, location.getFirst(), location.getSecond());
		}
	}

	/** Returns the text view that token offsets of the check's code view refer to. */
	private ECodeViewOption.ETextViewOption getTextViewOption() {
		ECodeViewOption view = getCodeViewOption();
		if (view == ECodeViewOption.UNFILTERED || view == ECodeViewOption.UNFILTERED_PREPROCESSED) {
			return ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT;
		}
		return ECodeViewOption.ETextViewOption.FILTERED_CONTENT;
	}

	/** A region of the check's code view from the start of one token to the end of another. */
	public static final class TokenRegion {

		/** The first token. */
		private final IToken startToken;

		/** The last token. */
		private final IToken endToken;

		/** Constructor. */
		private TokenRegion(IToken startToken, IToken endToken) {
			this.startToken = startToken;
			this.endToken = endToken;
		}
	}

	/** Builds finding locations. */
	public final class LocationBuilder {

		/** Constructor. */
		private LocationBuilder() {
		}

		/** Returns the region from the start of the first to the end of the second token. */
		public TokenRegion betweenTokens(IToken startToken, IToken endToken) {
			return new TokenRegion(startToken, endToken);
		}
	}

	/** Builds a finding and stores it in the context. */
	public final class FindingBuilder {

		/** The message. */
		private final String message;

		/** The location. */
		private final TokenRegion location;

		/** Constructor. */
		private FindingBuilder(String message, TokenRegion location) {
			this.message = message;
			this.location = location;
		}

		/** Creates the finding and stores it in the context. */
		public void createAndStore() throws CheckException {
			createFinding(message, location.startToken, location.endToken);
		}
	}
}
