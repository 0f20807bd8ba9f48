package com.melnevo.core.authenticate.base;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class for strategies that import groups and their users from an external authentication tool.
 * 
 * @param <T>
 *            the type of the description of the server the groups are imported from.
 */
public abstract class GroupImportStrategyBase<T> {

	/** The server the groups are imported from. */
	private final NamedServer<T> server;

	/** Logger for the import. */
	private final ILogger logger;

	/** Constructor. */
	protected GroupImportStrategyBase(NamedServer<T> server, ILogger logger) {
		this.server = server;
		this.logger = logger;
	}

	/** Returns the server the groups are imported from. */
	protected NamedServer<T> getServer() {
		return server;
	}

	/** Returns the logger of the import. */
	protected ILogger getLogger() {
		return logger;
	}

	/** Finds the group with the given name on the server. */
	protected abstract UserGroup findGroup(String groupName) throws AuthenticationToolServiceException;

	/**
	 * Updates the given user from the server, or imports it if it does not exist yet. Returns the user or empty if
	 * the user could not be imported.
	 */
	protected abstract Optional<User> updateOrImportUser(String user, NamedServer<T> server, UserIndex usersIndex,
			ServerOptionIndex optionIndex, IMessageBroker broker) throws AuthenticationToolServiceException;

	/** Returns the names of the users in the given group, per server they belong to. */
	protected abstract ListMap<NamedServer<T>, String> getUsersInGroup(UserGroup group, ServerOptionIndex optionIndex)
			throws AuthenticationToolServiceException;
}
