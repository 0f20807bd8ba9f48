/*
 * Resolves TFS groups by display name and lists a group's direct non-group members through
 * TfsAuthorizationUtils, passing the stored credentials each time so each lookup opens its own
 * connection; importing single users always yields nothing.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Imports TFS groups/users from the TFS server specified in the server name.
 */
public class TfsGroupImportStrategy extends GroupImportStrategyBase<TfsAuthorizationServerDescription> {

    private ExternalCredentials externalCredentials;

    public TfsGroupImportStrategy(NamedServer<TfsAuthorizationServerDescription> server, ExternalCredentials externalCredentials, ILogger log) {
        super(server, log);
        this.externalCredentials = externalCredentials;
    }

    @Override
    protected UserGroup findGroup(String groupName) throws AuthenticationToolServiceException {
        // An empty result means no identity has that display name, and it becomes an error here;
        // connection failures already arrive as AuthenticationToolServiceException.
        return TfsAuthorizationUtils.findGroupByName(externalCredentials, getServer().getName(), groupName).orElseThrow(
                () -> new AuthenticationToolServiceException("TFS Group '" + groupName + "' does not exist."));
    }

    /**
     * Returns empty for every input.
     */
    @Override
    protected Optional<User> updateOrImportUser(String user, NamedServer<TfsAuthorizationServerDescription> server, UserIndex usersIndex, ServerOptionIndex optionIndex, IMessageBroker broker) {
        /* TFS does currently not support importing single users. */
        return Optional.empty();
    }

    @Override
    protected ListMap<NamedServer<TfsAuthorizationServerDescription>, String> getUsersInGroup(UserGroup group, ServerOptionIndex optionIndex) throws AuthenticationToolServiceException {
        // Every member ID is keyed under this one server. A non-empty userLoginName picks the
        // identity property used as ID; otherwise DN (Windows identities), then Mail, then the
        // unique name.
        return ListMap.of(getServer(), TfsAuthorizationUtils.getUsersForGroup(externalCredentials, group, getServer().getDescription().userLoginName));
    }

}
