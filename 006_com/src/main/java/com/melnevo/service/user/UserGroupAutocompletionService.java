/*
 * Supplies the autocompletion base class with the user groups visible to the current user, taken
 * from the global group index. Matching groups are filtered by the base class's predicate, ordered
 * by their string form, cut to `maxResults` and returned as strings.
 */
package com.melnevo.service.user;

import com.melnevo.service.permissions.PermissionFilterUtils;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;

/**
 * Returns auto completion suggestions for the user groups from the global {@link UserGroupIndex} that are visible to
 * the current user, sorted by name and limited to <code>maxResults</code> entries.
 */
@ASolmeRioService(id = "user-group-search-autocomplete", scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for retrieving user group information.")
@ASolmeRioServiceMethodDoc(description = "Returns auto completion suggestions for Melnevo user groups.", method = EHttpMethod.GET, returnValue = "List<String>")
public class UserGroupAutocompletionService extends AutocompletionServiceBase<UserGroup> {

	@Override
	protected List<String> filterByQuerySearchTerm(Predicate<UserGroup> filter, List<UserGroup> userGroups, int maxResults) {
		// The sort happens before the limit, so the first entries in alphabetical order are kept;
		// for example, matching groups "b", "a", "c" with `maxResults` 2 give ["a", "b"]. A
		// negative `maxResults` makes `Stream.limit` throw `IllegalArgumentException`.
		return userGroups.stream().filter(filter).sorted(Comparator.comparing(UserGroup::toString)).limit(maxResults)
				.map(UserGroup::toString).collect(Collectors.toList());
	}

	@Override
	protected List<UserGroup> getResults() throws StorageException {
		// The candidate set is limited to visible groups, so suggestions never include a group the
		// caller cannot see.
		return PermissionFilterUtils.getVisibleGroups(getPermissions(), openGlobalIndex(UserGroupIndex.class, null));
	}
}
