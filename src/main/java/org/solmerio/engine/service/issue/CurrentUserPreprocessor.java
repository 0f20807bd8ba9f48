package org.solmerio.engine.service.issue;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.Token;
import org.solmerio.engine.service.shared.data.User;

/** Replaces <code>currentUser()</code> in a query by the name of the user who runs the query. */
public class CurrentUserPreprocessor extends QueryFunctionPreprocessorBase {

	/** The user who runs the query. */
	private final User currentUser;

	/** Constructor. */
	public CurrentUserPreprocessor(User currentUser) {
		super("currentUser");
		this.currentUser = currentUser;
	}

	/** {@inheritDoc} */
	@Override
	protected List<Token> replaceCall(Token functionToken, Token argument) {
		return Collections.singletonList(
				new Token(EQueryTokenType.STRING, currentUser.getUsername(), functionToken.getPosition()));
	}
}
