package eu.galriro.check.framework.shallowparser.util;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Collects groups of connected entities: runs of consecutive siblings of one type that match a predicate.
 */
public class ConnectedEntityCollector {

	/** The type of the collected entities. */
	private final EShallowEntityType type;

	/** The predicate the collected entities must match. */
	private final Predicate<ShallowEntity> predicate;

	/** Constructor. */
	public ConnectedEntityCollector(EShallowEntityType type, Predicate<ShallowEntity> predicate) {
		this.type = type;
		this.predicate = predicate;
	}

	/** Returns the groups of connected entities among the entities and (recursively) their children. */
	public List<List<ShallowEntity>> getConnectedGroups(List<ShallowEntity> entities) {
		List<List<ShallowEntity>> groups = new ArrayList<>();
		collect(entities, groups);
		return groups;
	}

	/** Collects the groups of the sibling list and of the children. */
	private void collect(List<ShallowEntity> siblings, List<List<ShallowEntity>> groups) {
		List<ShallowEntity> current = new ArrayList<>();
		for (ShallowEntity entity : siblings) {
			if (entity.getType() == type && predicate.test(entity)) {
				current.add(entity);
			} else {
				if (!current.isEmpty()) {
					groups.add(current);
					current = new ArrayList<>();
				}
			}
			collect(entity.getChildren(), groups);
		}
		if (!current.isEmpty()) {
			groups.add(current);
		}
	}
}
