package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Base class for checks that report every token of the file that is not valid.
 */
public abstract class TokenFilterCheckBase extends CheckImplementationBase {

	/** Reports a finding for every token that {@link #isValidToken(IToken)} rejects. */
	@Override
	public void execute() throws CheckException {
		for (IToken token : context.getTokens(getCodeViewOption())) {
			if (!isValidToken(token)) {
				createFinding(getFindingMessage(token), token);
			}
		}
	}

	/** Returns whether the token is valid (not reported). */
	protected abstract boolean isValidToken(IToken token);

	/** Returns the message of the finding for an invalid token. */
	protected abstract String getFindingMessage(IToken token);
}
