package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Base class for checks on the comments of a file.
 */
public abstract class CommentCheckBase extends CheckImplementationBase {

	/** Processes every comment token of the file. */
	@Override
	public void execute() throws CheckException {
		for (IToken token : context.getTokens()) {
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				continue;
			}
			int startLine = token.getLineNumber() + 1;
			int endLine = startLine + (int) token.getText().chars().filter(c -> c == '\n').count();
			processComment(token, startLine, endLine);
		}
	}

	/**
	 * Processes a comment.
	 * 
	 * @param startLine
	 *            the 1-based first line of the comment
	 * @param endLine
	 *            the 1-based last line of the comment
	 */
	protected abstract void processComment(IToken token, int startLine, int endLine) throws CheckException;
}
