package com.melnevo.core.authenticate.tfs;

import com.google.common.collect.Streams;
import com.microsoft.tfs.core.clients.webservices.GroupWellKnownSIDConstants;
import com.microsoft.tfs.core.clients.webservices.IIdentityManagementService2;
import com.microsoft.tfs.core.clients.webservices.IdentityDescriptor;
import com.microsoft.tfs.core.clients.webservices.IdentityPropertyScope;
import com.microsoft.tfs.core.clients.webservices.IdentitySearchFactor;
import com.microsoft.tfs.core.clients.webservices.MembershipQuery;
import com.microsoft.tfs.core.clients.webservices.ReadIdentityOptions;
import com.microsoft.tfs.core.clients.webservices.TeamFoundationIdentity;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.tfs.TfsConnection;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Common functionality for finding groups and their members in TFS.
 */
public class TfsAuthorizationUtils {

	/**
	 * Display names of groups, keyed by server URI. Shared by all callers and only ever cleared as
	 * a whole.
	 */
	private static ConcurrentHashMap<String, Set<String>> groupCache = new ConcurrentHashMap<>();
	/**
	 * Time in epoch milliseconds after which the cache is cleared. It starts at 0, so the first
	 * call always clears it and sets a deadline.
	 */
	private static volatile long groupCacheInvalidation = 0;

	/** Returns all names of groups available on the TFS server. */
	public static Set<String> getAllGroupNames(ExternalCredentials serverCredentials) throws AuthenticationToolServiceException {
		long timeNow = DateUtils.getNow().getTime();
		if (timeNow > groupCacheInvalidation) {
			/* Invalidate group cache after 1 hour */
			groupCacheInvalidation = timeNow + 3600000L;
			groupCache.clear();
		}

		try (TfsConnection connection = new TfsConnection(serverCredentials)) {
			// The lambda runs only when the URI has no entry. It runs inside the try block, so the
			// connection is still open.
			return groupCache.computeIfAbsent(serverCredentials.uri, key -> {

				IIdentityManagementService2 identityService = connection.getIdentityManagementServiceClient();

				// The Everyone group is read with expanded membership, and its members are the
				// candidate groups.
				TeamFoundationIdentity rootIdentity = findGroupById(identityService, GroupWellKnownSIDConstants.EVERYONE_GROUP_SID);

				// Only descriptors of this identity type are read further. Members of any other
				// type never appear in the result.
				IdentityDescriptor[] groupDescriptors = Arrays.stream(rootIdentity.getMembers()).filter(member -> "Microsoft.TeamFoundation.Identity".equals(member.getIdentityType()))
						.toArray(IdentityDescriptor[]::new);
				TeamFoundationIdentity[] groupIdentities = getIdentities(identityService, groupDescriptors);
				// The root group itself is included and non-container identities are dropped. The
				// set removes duplicate display names, comparing them case-sensitively.
				return Stream.concat(Stream.of(rootIdentity), Arrays.stream(groupIdentities)).filter(TeamFoundationIdentity::isContainer)
						.map(TeamFoundationIdentity::getDisplayName).collect(Collectors.toSet());
			});
		} catch (RuntimeException e) {
			// If the mapping function throws, computeIfAbsent records nothing, so the next call
			// queries the server again.
			throw new AuthenticationToolServiceException("Could not read groups from TFS server", e);
		}
	}

	/**
	 * Finds the group with the given name on the TFS server. Returns an empty
	 * optional if no such group exists.
	 */
	public static Optional<UserGroup> findGroupByName(ExternalCredentials serverCredentials, String serverName, String groupName)
			throws AuthenticationToolServiceException {

		try (TfsConnection connection = new TfsConnection(serverCredentials)) {
			IIdentityManagementService2 identityService = connection.getIdentityManagementServiceClient();
			TeamFoundationIdentity groupIdentity = identityService.readIdentity(IdentitySearchFactor.DISPLAY_NAME, groupName,
					MembershipQuery.NONE, ReadIdentityOptions.NONE);

			// A null result from the display-name lookup means no such group exists.
			if (groupIdentity == null) {
				return Optional.empty();
			}

			// The descriptor identifier is stored as the remote group. findGroupById later looks
			// it up with IdentitySearchFactor.IDENTIFIER.
			UserGroup group = new UserGroup(groupIdentity.getDisplayName(), EAuthenticationTool.TFS,
					groupIdentity.getDescriptor().getIdentifier(), serverName);
			return Optional.of(group);
		} catch (RuntimeException e) {
			throw new AuthenticationToolServiceException("Could not retrieve group '" + groupName + "' from TFS server", e);
		}
	}

	/**
	 * Finds the group with the given ID on the TFS server, including its expanded
	 * memberships.
	 */
	public static TeamFoundationIdentity findGroupById(ExternalCredentials serverCredentials, UserGroup group)
			throws AuthenticationToolServiceException {
		try (TfsConnection connection = new TfsConnection(serverCredentials)) {
			IIdentityManagementService2 identityService = connection.getIdentityManagementServiceClient();
			return findGroupById(identityService, group.getRemoteGroup());
		} catch (RuntimeException e) {
			throw new AuthenticationToolServiceException("Could not retrieve group '" + group.getRemoteGroup() + "' from TFS server", e);
		}
	}

	/**
	 * Gets the non-group members of the given {@link UserGroup} from the TFS server
	 * as a set of user IDs that can be used to query the users.
	 */
	public static Set<String> getUsersForGroup(ExternalCredentials serverCredentials, UserGroup group, String userLoginName)
			throws AuthenticationToolServiceException {
		try (TfsConnection connection = new TfsConnection(serverCredentials)) {
			IIdentityManagementService2 identityService = connection.getIdentityManagementServiceClient();

			TeamFoundationIdentity groupIdentity = findGroupById(identityService, group.getRemoteGroup());

			// Container identities are dropped so only users remain. Users without a usable ID are
			// skipped, and the set removes duplicate IDs.
			return Arrays.stream(getIdentities(identityService, groupIdentity.getMembers())).filter(identity -> !identity.isContainer())
					.map(identity -> getQueryableUserId(identity, userLoginName)).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toSet());
		} catch (RuntimeException e) {
			throw new AuthenticationToolServiceException("Could not retrieve members of group '" + group.getRemoteGroup() + "' from TFS server", e);
		}
	}

	/**
	 * Reads all descriptors in one request, without memberships.
	 */
	private static TeamFoundationIdentity[] getIdentities(IIdentityManagementService2 identityService, IdentityDescriptor[] descriptors) {
		return identityService.readIdentities(descriptors, MembershipQuery.NONE, ReadIdentityOptions.NONE, new String[0], IdentityPropertyScope.NONE);
	}

	/**
	 * EXPANDED membership is what fills getMembers() for the callers.
	 */
	private static TeamFoundationIdentity findGroupById(IIdentityManagementService2 identityService, String groupSid) {
		return identityService.readIdentity(IdentitySearchFactor.IDENTIFIER, groupSid,
				MembershipQuery.EXPANDED, ReadIdentityOptions.NONE);
	}

	/**
	 * Preference order: configured property, then DN for Windows identities, then Mail, then the
	 * unique name. A configured property has no fallback: if it is missing, the user is skipped.
	 */
	private static Optional<String> getQueryableUserId(TeamFoundationIdentity identity, String userLoginName) {

		/*
		 * If a login property name is configured, the user ID is taken from the
		 * identity property of that name (matched case-insensitively).
		 */
		if (!StringUtils.isEmpty(userLoginName)) {
			CaseInsensitiveStringSet propertyNames = new CaseInsensitiveStringSet();
			Streams.stream(identity.getProperties()).forEach(entry -> propertyNames.add(entry.getKey()));
			return getIdentityProperty(identity, propertyNames.get(userLoginName));
		}

		/* Windows identities are preferably identified by their DN. */
		String WINDOWS_IDENTITY = "System.Security.Principal.WindowsIdentity";
		if (WINDOWS_IDENTITY.equals(identity.getDescriptor().getIdentityType())) {
			Optional<String> userId = getIdentityProperty(identity, "DN");
			if (userId.isPresent()) {
				return userId;
			}
		}

		/*
		 * If the identity could not be matched based on DN, assume that one of the
		 * properties contains the email address of the identity.
		 */
		Optional<String> userId = getIdentityProperty(identity, "Mail");
		if (userId.isPresent()) {
			return userId;
		}

		/*
		 * If the identity could not be matched by neither DN nor email address, we use
		 * the uniquely defined name of the identity as fallback.
		 */
		return Optional.of(identity.getUniqueName());
	}

	/**
	 * Returns empty for a missing, non-string or empty value, so callers can try the next
	 * candidate.
	 */
	private static Optional<String> getIdentityProperty(TeamFoundationIdentity identity, String name) {
		Object property = identity.getProperty(name);
		if (!(property instanceof String)) {
			return Optional.empty();
		}

		String value = (String) property;
		if (StringUtils.isEmpty(value)) {
			return Optional.empty();
		}

		return Optional.of(value);
	}
}
