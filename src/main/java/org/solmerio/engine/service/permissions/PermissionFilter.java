package org.solmerio.engine.service.permissions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Filters a list of objects down to those on which the current user has a
 * given permission.
 * 
 * @param <T>
 *            the type of the filtered objects.
 * @param <P>
 *            the type of the permissions.
 */
public class PermissionFilter<T, P> {

	/** The lookup of the permissions per object id. */
	private final PermissionLookup<P> permissionLookup;

	/** Extracts the id under which permissions on an object are granted. */
	private final Function<T, String> idExtractor;

	/** The permission an object must have to be kept. */
	private final P requiredPermission;

	/** Constructor. */
	public PermissionFilter(PermissionLookup<P> permissionLookup, Function<T, String> idExtractor,
			P requiredPermission) {
		this.permissionLookup = permissionLookup;
		this.idExtractor = idExtractor;
		this.requiredPermission = requiredPermission;
	}

	/** Returns the objects of the list on which the permission is granted, in list order. */
	public List<T> filter(List<T> objects) {
		List<T> result = new ArrayList<>();
		for (T object : objects) {
			if (permissionLookup.hasPermission(idExtractor.apply(object), requiredPermission)) {
				result.add(object);
			}
		}
		return result;
	}
}
