package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Set;

/**
 * Base class for checks that report calls of unwanted methods: identifiers with one of the unwanted names directly
 * followed by an opening parenthesis.
 */
public abstract class UnwantedMethodCallsCheckBase extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT | //ATTRIBUTE";
	}

	/** Reports the calls of unwanted methods in the own tokens of the entity. */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		Set<String> unwantedMethods = getUnwantedMethods();
		List<IToken> tokens = entity.ownStartTokens();
		for (int index : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.IDENTIFIER,
				ETokenType.LPAREN)) {
			IToken name = tokens.get(index);
			if (unwantedMethods.contains(name.getText())) {
				createFinding("Unwanted method call `" + name.getText() + "`", name);
			}
		}
	}

	/** Returns the names of the unwanted methods. */
	protected abstract Set<String> getUnwantedMethods();
}
