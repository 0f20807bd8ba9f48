/*
 * Compares user names and group names as two values, Users and Groups. Each value is the sorted
 * names joined by newlines, so a line-based diff shows added or removed names line by line.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class UserGroupComparisonContribution extends GlobalComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private final Set<String> users;

	private final Set<String> groups;

	public UserGroupComparisonContribution(
			String contributor, List<String> users, List<String> groups) {
		super(contributor);

		// Copied into sets, so duplicate names collapse. Sorting in getValues makes the joined
		// string independent of input order; for example, b, a, a becomes a and b on separate
		// lines.
		this.users = new HashSet<>(users);
		this.groups = new HashSet<>(groups);
	}

	@Override
	public Map<String, String> getValues() {
		HashMap<String, String> userGroupMap = new HashMap<>();
		userGroupMap.put("Users", StringUtils.concat(CollectionUtils.sort(users), "\n"));
		userGroupMap.put("Groups",
				StringUtils.concat(
						CollectionUtils.sort(groups), "\n"));

		return userGroupMap;
	}

}
