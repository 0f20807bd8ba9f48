package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A C preprocessor that drops the preprocessor directives (without expanding macros).
 */
public class CPreprocessor extends MacroHandlingCPreprocessorBase {

	/** {@inheritDoc} */
	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			if (!isPreprocessorToken(token)) {
				result.add(token);
			}
		}
		return result;
	}

	/** Returns whether the token is a preprocessor directive. */
	private static boolean isPreprocessorToken(IToken token) {
		return token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE
				|| token.getType() == ETokenType.PREPROCESSOR_INCLUDE;
	}

	/**
	 * Removes the preprocessor directive tokens from the entities in place: the tokens are removed from the (mutable)
	 * token list that the entities share, the token indices are adjusted, and top-level entities that held only
	 * directives are removed from the list (if it can be modified).
	 */
	public static void removePreprocessorTokens(List<ShallowEntity> entities) {
		if (entities.isEmpty()) {
			return;
		}
		List<IToken> tokens = entities.get(0).getAllTokens();
		int[] newIndex = new int[tokens.size() + 1];
		int kept = 0;
		for (int i = 0; i < tokens.size(); i++) {
			newIndex[i] = kept;
			if (!isPreprocessorToken(tokens.get(i))) {
				kept++;
			}
		}
		newIndex[tokens.size()] = kept;
		for (ShallowEntity entity : entities) {
			entity.remapTokenIndices(index -> newIndex[Math.min(Math.max(index, 0), newIndex.length - 1)]);
		}
		tokens.removeIf(CPreprocessor::isPreprocessorToken);
		try {
			entities.removeIf(entity -> entity.getType() == EShallowEntityType.META
					&& entity.getStartTokenIndex() >= entity.getEndTokenIndex());
		} catch (UnsupportedOperationException e) {
			// the list cannot be modified, so the empty entities stay
		}
	}
}
