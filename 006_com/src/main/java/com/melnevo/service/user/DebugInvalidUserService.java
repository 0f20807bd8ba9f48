/*
 * Administrative debug endpoint that finds users who are visible to the caller and are either
 * missing an authenticator or have a username matching the forbidden-characters pattern. Without
 * the `fix-invalid` flag it only lists them together with their authenticator. With the flag it
 * deletes users whose usernames are invalid and sets the authenticator `DenyAll` on the others,
 * reporting one line per user. Both paths recompute the invalid list through `getInvalidUsers` and
 * format each user through `formatUser`. The user index opened in `process` is passed to every
 * helper.
 */
package com.melnevo.service.user;

import com.melnevo.service.permissions.PermissionFilterUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;

/**
 * Finds invalid users and optionally fixes them.
 */
@ASolmeRioService(id = "debug-invalid-users", scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Returns a list of invalid users and allows to fix them.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns invalid users and deletes/fixes them iff parameter 'fix-invalid' is set.", returnValue = "inconsistent mappings")
@ASolmeRioServiceParameterDoc(name = DebugInvalidUserService.FIX_INVALID_USERS_PARAMETER, description = "If set to true the authenticator for users without a valid authentication method will be set to 'DenyAll' and users with invalid characters in their username will be deleted (otherwise, nothing is changed).")
public class DebugInvalidUserService extends SolmeRioServiceBase {

    /** The name of the service. */
    protected static final String SERVICE_NAME = "debug-invalid-user";
    // Read as a boolean in `process` and also named by the parameter documentation on the class.
    protected static final String FIX_INVALID_USERS_PARAMETER = "fix-invalid";

    @Override
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        // Access is checked before any index is opened or any user is changed.
        getPermissions().checkAccessAdministrativeServices();

        UserIndex userIndex = openGlobalIndex(UserIndex.class, null);

        // Only a true value selects the modifying path; otherwise the request is read-only.
        boolean fixInvalid = query.getBooleanParameter(FIX_INVALID_USERS_PARAMETER);
        if (fixInvalid) {
            return createTextResult(getFixInvalidUsersText(userIndex));
        }
        return createTextResult(getInvalidUsersText(userIndex));
    }

	// Repairs each invalid user and reports one line per user, for example "Fixed authenticator
	// for user Ann Lee [alee]".
	private String getFixInvalidUsersText(UserIndex userIndex) throws StorageException {
		List<User> invalidUsers = getInvalidUsers(userIndex);
		// An empty result returns a fixed message instead of empty text.
		if (invalidUsers.size() == 0) {
			return "No invalid users found. Nothing to do.";
		}
		StringBuilder result = new StringBuilder();
		for (User invalidUser : invalidUsers) {
            // The username test comes first, so a user with both an invalid username and no
            // authenticator is deleted rather than given `DenyAll`.
            if (!hasValidUsername(invalidUser)) {
                deleteUser(invalidUser, userIndex);
                result.append("Deleted user with invalid username: ");
            } else {
                fixAuthenticator(invalidUser, userIndex);
                result.append("Fixed authenticator for user ");
            }
			// Formatting uses the in-memory `User` object, so the line is still built after the
			// user has been deleted from the index.
			result.append(formatUser(invalidUser));
			result.append("\n");
		}
		return result.toString();
	}

    // Writes the changed user back through `setUser` with the message broker, so the `DenyAll`
    // change is stored and announced.
    private void fixAuthenticator(User invalidUser, UserIndex userIndex) throws StorageException {
        invalidUser.setAuthenticator("DenyAll");
        userIndex.setUser(invalidUser, getServiceInfo().getMessageBroker());
    }

    // Deletion needs the group, session and access-key indexes so that `UserUtils.deleteUser` can
    // remove the user's entries there too; they are opened again for each deleted user.
    private void deleteUser(User invalidUser, UserIndex userIndex) throws StorageException {
        UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class, null);
        SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class, null);
        AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class, null);

        UserUtils.deleteUser(invalidUser, userIndex, userGroupIndex, sessionIndex, accessKeyIndex,
                getServiceInfo().getMessageBroker());
    }

    private String getInvalidUsersText(UserIndex userIndex) throws StorageException {
        List<User> invalidUsers = getInvalidUsers(userIndex);
        if (invalidUsers.size() == 0) {
			return "All good!";
		}

		// One line per user follows the header; a missing authenticator is appended by
		// `StringBuilder` as the text "null".
		StringBuilder result = new StringBuilder("Invalid users:\n\n");
		for (User invalidUser : invalidUsers) {
			result.append(formatUser(invalidUser));
			result.append(" authenticator = ");
			result.append(invalidUser.getAuthenticator());
			result.append("\n");
        }
        return result.toString();
    }

	private String formatUser(User invalidUser) {
		// Produces "First Last [username]"; for example Ann, Lee and alee give "Ann Lee [alee]".
		StringBuilder result = new StringBuilder(invalidUser.getFirstName());
		result.append(" ");
		result.append(invalidUser.getLastName());
		result.append(" [");
		result.append(invalidUser.getUsername());
		result.append("]");
		return result.toString();
	}

	private List<User> getInvalidUsers(UserIndex userIndex) throws StorageException {
        // Only users visible under the caller's permissions are examined; a user is invalid if
        // either check fails.
        return PermissionFilterUtils.getVisibleUsers(getPermissions(), userIndex).stream().filter((user -> {
            return !hasAuthenticatorSet(user) || !hasValidUsername(user);
		})).collect(Collectors.toList());
	}

    private boolean hasAuthenticatorSet(User user) {
        // Only null counts as missing; an empty authenticator string is treated as set.
        return user.getAuthenticator() != null;
    }

    private boolean hasValidUsername(User user) {
        // `matches()` tests the whole username, so the name is invalid only when the full string
        // matches the forbidden-characters pattern.
        return !UserIndex.USERNAME_FORBIDDEN_CHARACTERS_REGEX.matcher(user.getUsername()).matches();
    }
}
