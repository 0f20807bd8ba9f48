package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Rewrites the tokens of a query before it is parsed, e.g. to replace function calls such as
 * <code>currentUser()</code> by literals.
 */
public interface IQueryPreprocessor {

	/** Returns the rewritten tokens. The given list must not be changed. */
	List<Token> preprocess(List<Token> tokens) throws QueryParsingException, StorageException;
}
