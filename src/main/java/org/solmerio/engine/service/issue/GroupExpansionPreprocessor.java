/*
 * Expands each call of the query function "group" into a parenthesized, comma-separated list of
 * STRING tokens. The list holds the usernames of the user group whose name is the call's argument
 * text. The group is read from the global UserGroupIndex, and an unknown group name is a parsing
 * error. Names are sorted first, so the same group always yields the same token order. Every
 * generated token carries the position of the function token.
 */
package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.Token;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Replaces <code>group('name')</code> in a query by the list of the names of the members of the user group, e.g.
 * for <code>assignee in group('developers')</code>.
 */
public class GroupExpansionPreprocessor extends QueryFunctionPreprocessorBase {

	/** The global storage system holding the user groups. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** Constructor. */
	public GroupExpansionPreprocessor(SchemaAwareStorageSystem globalStorageSystem) {
		super("group");
		this.globalStorageSystem = globalStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	protected List<Token> replaceCall(Token functionToken, Token argument)
			throws QueryParsingException, StorageException {
		// The argument token supplies the group name used as the index key.
		Token groupName = requireArgument(functionToken, argument);
		UserGroup group = globalStorageSystem.openGlobalIndex(UserGroupIndex.class).getValue(groupName.getText());
		if (group == null) {
			// The error is attached to the name token so the message marks the unknown group.
			throw new QueryParsingException("Unknown user group '" + groupName.getText() + "'", groupName);
		}
		// All generated tokens share this position, so any later error in the expansion points
		// back at the original group call.
		int position = functionToken.getPosition();
		List<Token> tokens = new ArrayList<>();
		tokens.add(new Token(EQueryTokenType.LPAREN, "(", position));
		// Sorting fixes the order, e.g. members bob and alice give ( "alice" , "bob" ).
		for (String userName : CollectionUtils.sort(group.getUserNames())) {
			// The list already holds "(", so a size above 1 means a name is present and a comma
			// must separate the next one.
			if (tokens.size() > 1) {
				tokens.add(new Token(EQueryTokenType.COMMA, ",", position));
			}
			tokens.add(new Token(EQueryTokenType.STRING, userName, position));
		}
		// An empty group still yields the pair "(" ")", an empty list.
		tokens.add(new Token(EQueryTokenType.RPAREN, ")", position));
		return tokens;
	}
}
