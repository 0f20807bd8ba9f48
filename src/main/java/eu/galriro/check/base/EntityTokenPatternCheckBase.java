package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Base class for checks that report every match of a token pattern in the own tokens of the selected entities. The
 * finding spans the tokens of group 0 of the match (the whole match if the pattern has no group 0).
 */
public abstract class EntityTokenPatternCheckBase extends EntityCheckBase {

	/** The pattern, created on first use. */
	private TokenPattern pattern;

	/** Processes the own start tokens of the entity. */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		processTokens(entity.ownStartTokens());
	}

	/** Reports the matches of the pattern in the tokens. */
	protected void processTokens(List<IToken> entityTokens) throws CheckException {
		if (pattern == null) {
			pattern = getFindingPattern();
		}
		for (TokenPatternMatch match : pattern.findAll(entityTokens)) {
			List<IToken> tokens = match.hasGroup(0) ? match.groupTokens(0) : match.matchedTokens();
			if (tokens.isEmpty()) {
				continue;
			}
			createFinding(getFindingMessage(tokens), tokens.get(0), tokens.get(tokens.size() - 1));
		}
	}

	/** Returns the pattern whose matches are reported. */
	protected abstract TokenPattern getFindingPattern();

	/** Returns the message of the finding for the tokens of a match. */
	protected abstract String getFindingMessage(List<IToken> tokens);
}
