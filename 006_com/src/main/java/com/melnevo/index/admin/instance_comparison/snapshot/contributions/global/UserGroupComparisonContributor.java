/*
 * Builds a user/group contribution from either the local user and user-group indexes or a remote
 * server's users and user-groups services. Both paths use the label "Users/Groups", so their
 * inputs get matching contribution keys and can be compared.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Creates a user/group comparison contribution.
 */
public class UserGroupComparisonContributor extends GlobalComparisonContributorBase {

	public UserGroupComparisonContributor(StorageLayer storageLayer, long endTimestamp) {
		super(storageLayer, endTimestamp);
	}

	@Override
	public UserGroupComparisonContribution createComparisonInput() throws StorageException {
		// Locally, users are the keys of the user index and groups the keys of the group index. No
		// timestamp is applied in this path.
		UserIndex userIndex = getGlobalStorageSystem().openGlobalIndex(UserIndex.class, null);
		UserGroupIndex userGroupIndex = getGlobalStorageSystem().openGlobalIndex(UserGroupIndex.class, null);

		return new UserGroupComparisonContribution("Users/Groups", userIndex.getAllKeys(),
				userGroupIndex.getAllKeys());
	}

	@Override
	public UserGroupComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException {
		// Remotely, users arrive as user objects and are reduced to their usernames, while groups
		// arrive directly as an array of names.
		List<User> users = ServiceClientUtils
				.executeGetCallOnGlobalService(List.class, serverDetails, "users/");
		String[] groups = ServiceClientUtils
				.executeGetCallOnGlobalService(String[].class, serverDetails,
						"user-groups/");

		return new UserGroupComparisonContribution("Users/Groups", CollectionUtils.map(users, User::getUsername),
				Arrays.asList(groups));
	}
}
