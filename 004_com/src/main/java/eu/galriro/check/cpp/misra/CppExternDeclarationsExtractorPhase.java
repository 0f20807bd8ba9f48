package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Extracts all names of externally declared objects. For example this works:
 * <ul>
 *  <li>extern int a;</li>
 *  <li>extern int (* a);</li>
 * </ul>
 * But that not:
 * <ul>
 *  <li>extern (* a);</li>
 * </ul>
 */
public class CppExternDeclarationsExtractorPhase
		implements IGlobalExtractionPhase<CppExternDeclarationsExtractorPhase.ExternDeclaration, OffsetBasedRegion> {

	/**
	 * An extern declaration pattern. The pattern consists of an extern token, a
	 * type identifier or keyword, the declared name (optionally written as
	 * <code>(* name)</code>), an optional parenthesized part and ends with a
	 * semicolon.
	 */
	private static final TokenPattern EXTERN_DECLARATION_PATTERN = new TokenPattern().sequence(ETokenType.EXTERN)
			.alternative(ETokenType.IDENTIFIER, ETokenType.ETokenClass.KEYWORD)
			.alternative(new TokenPattern().sequence(ETokenType.IDENTIFIER).group(1),
					new TokenPattern().sequence(ETokenType.LPAREN, ETokenType.MULT).sequence(ETokenType.IDENTIFIER)
							.group(1).sequence(ETokenType.RPAREN))
			.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true).sequence(ETokenType.SEMICOLON);

	@Override
	public List<ExternDeclaration> extract(ITokenElementContext fileContext) throws CheckException {
		List<ExternDeclaration> externDeclarations = new ArrayList<>();

		List<IToken> tokens = fileContext.getTokens();
		// Matches run over the whole file's token stream, not over entities, so extern
		// declarations inside function bodies are found too.
		for (TokenPatternMatch externDeclaration : EXTERN_DECLARATION_PATTERN.findAll(tokens)) {
			// Group 1 holds only the declared identifier, so the region spans the name alone. For
			// "extern int (* a);" it covers just "a", not the parentheses or type.
			int startOffset = externDeclaration.groupTokens(1).get(0).getOffset();
			int endOffset = CollectionUtils.getLast(externDeclaration.groupTokens(1)).getEndOffset();
			OffsetBasedRegion location = new OffsetBasedRegion(startOffset, endOffset);
			externDeclarations
					.add(new ExternDeclaration(fileContext.getUniformPath(), externDeclaration.groupString(1), location));
		}

		return externDeclarations;
	}

	/**
	 * Rebuilds a value from the stored path, name and region; it must stay consistent with what
	 * extract stores.
	 */
	@Override
	public ExternDeclaration createValue(String uniformPath, String value, OffsetBasedRegion additionalInformation) {
		return new ExternDeclaration(uniformPath, value, additionalInformation);
	}

	@Override
	public boolean needsAccessUniformPathByValue() {
		// Lets users of this phase find the declaring files by the extern name.
		return true;
	}

	/**
	 * An extern declaration with its uniform path and the location of the declared
	 * name.
	 */
	public class ExternDeclaration implements IExtractedValue<OffsetBasedRegion> {

		private final String uniformPath;
		private final String declaredObjectName;
		private final OffsetBasedRegion location;

		private ExternDeclaration(String uniformPath, String declaredObjectName, OffsetBasedRegion location) {
			super();
			this.uniformPath = uniformPath;
			this.declaredObjectName = declaredObjectName;
			this.location = location;
		}

		@Override
		public String getUniformPath() {
			return uniformPath;
		}

		@Override
		public String getValue() {
			return declaredObjectName;
		}

		@Override
		public OffsetBasedRegion getAdditionalInformation() {
			return location;
		}

		/**
		 * Offsets refer to the declared name only, as computed in extract.
		 */
		public int getStartOffset() {
			return location.getStart();
		}

		public int getEndOffset() {
			return location.getEnd();
		}
	}
}
