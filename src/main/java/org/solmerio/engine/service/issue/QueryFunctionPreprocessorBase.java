package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.Token;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of preprocessors that replace the calls of a function, <code>name()</code> or
 * <code>name('argument')</code> (the name is case-insensitive), by other tokens.
 */
public abstract class QueryFunctionPreprocessorBase implements IQueryPreprocessor {

	/** The name of the function. */
	private final String functionName;

	/** Constructor. */
	protected QueryFunctionPreprocessorBase(String functionName) {
		this.functionName = functionName;
	}

	/** {@inheritDoc} */
	@Override
	public List<Token> preprocess(List<Token> tokens) throws QueryParsingException, StorageException {
		List<Token> result = new ArrayList<>();
		int index = 0;
		while (index < tokens.size()) {
			Token token = tokens.get(index);
			if (isFunctionCall(tokens, index)) {
				Token argument = null;
				int closingIndex = index + 2;
				if (closingIndex < tokens.size() && tokens.get(closingIndex).getType() == EQueryTokenType.STRING) {
					argument = tokens.get(closingIndex);
					closingIndex++;
				}
				if (closingIndex >= tokens.size() || tokens.get(closingIndex).getType() != EQueryTokenType.RPAREN) {
					throw new QueryParsingException("Expected ')' to close the call of " + functionName, token);
				}
				result.addAll(replaceCall(token, argument));
				index = closingIndex + 1;
			} else {
				result.add(token);
				index++;
			}
		}
		return result;
	}

	/** Returns whether the tokens at the index start a call of the function. */
	private boolean isFunctionCall(List<Token> tokens, int index) {
		return tokens.get(index).getType() == EQueryTokenType.IDENTIFIER
				&& tokens.get(index).getText().equalsIgnoreCase(functionName) && index + 1 < tokens.size()
				&& tokens.get(index + 1).getType() == EQueryTokenType.LPAREN;
	}

	/**
	 * Returns the tokens that replace a call of the function.
	 * 
	 * @param functionToken
	 *            the token of the function name, for error reporting.
	 * @param argument
	 *            the string argument of the call, {@code null} if there is none.
	 */
	protected abstract List<Token> replaceCall(Token functionToken, Token argument)
			throws QueryParsingException, StorageException;

	/** Returns the argument, throwing an exception if the call has none. */
	protected Token requireArgument(Token functionToken, Token argument) throws QueryParsingException {
		if (argument == null) {
			throw new QueryParsingException(functionName + " requires a name in quotes as argument", functionToken);
		}
		return argument;
	}
}
