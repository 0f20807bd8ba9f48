package eu.galriro.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Utility methods for traversing trees of {@link ShallowEntity shallow entities}.
 */
public final class ShallowEntityTraversalUtils {

	/** No instances. */
	private ShallowEntityTraversalUtils() {
	}

	/** Returns all given entities and their descendants in depth-first pre-order. */
	public static List<ShallowEntity> listAllEntities(Collection<ShallowEntity> entities) {
		return selectEntities(entities, entity -> true);
	}

	/** Returns all entities of the given types among the given entities and their descendants (pre-order). */
	public static List<ShallowEntity> listEntitiesOfType(Collection<ShallowEntity> entities,
			EShallowEntityType... types) {
		Set<EShallowEntityType> typeSet = toSet(types);
		return selectEntities(entities, entity -> typeSet.contains(entity.getType()));
	}

	/**
	 * Returns the entities of the given types among the given entities and their descendants, without descending into
	 * the entities found.
	 */
	public static List<ShallowEntity> listEntitiesOfTypeNonRecursive(Collection<ShallowEntity> entities,
			EShallowEntityType... types) {
		Set<EShallowEntityType> typeSet = toSet(types);
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			if (typeSet.contains(entity.getType())) {
				result.add(entity);
			} else {
				result.addAll(listEntitiesOfTypeNonRecursive(entity.getChildren(), types));
			}
		}
		return result;
	}

	/** Returns the given types as a set. */
	private static Set<EShallowEntityType> toSet(EShallowEntityType... types) {
		Set<EShallowEntityType> typeSet = EnumSet.noneOf(EShallowEntityType.class);
		Collections.addAll(typeSet, types);
		return typeSet;
	}

	/** Returns all entities among the given entities and their descendants that match the predicate (pre-order). */
	public static List<ShallowEntity> selectEntities(Collection<ShallowEntity> entities,
			Predicate<ShallowEntity> predicate) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			collect(entity, predicate, result);
		}
		return result;
	}

	/** Adds the entity and its descendants that match the predicate to the result. */
	private static void collect(ShallowEntity entity, Predicate<ShallowEntity> predicate, List<ShallowEntity> result) {
		if (predicate.test(entity)) {
			result.add(entity);
		}
		for (ShallowEntity child : entity.getChildren()) {
			collect(child, predicate, result);
		}
	}

	/**
	 * Returns the names of the types enclosing the given entity, outermost first. The returned list may be modified.
	 */
	public static List<String> getAllOuterClassNames(ShallowEntity entity) {
		List<String> names = new ArrayList<>();
		for (ShallowEntity parent = entity.getParent(); parent != null; parent = parent.getParent()) {
			if (parent.getType() == EShallowEntityType.TYPE && parent.getName() != null) {
				names.add(0, parent.getName());
			}
		}
		return names;
	}

	/**
	 * Returns the sibling directly before the given entity, or <code>null</code> if it is the first one or has no
	 * parent.
	 */
	public static ShallowEntity getPreviousEntity(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		if (parent == null) {
			return null;
		}
		List<ShallowEntity> siblings = parent.getChildren();
		int index = siblings.indexOf(entity);
		if (index <= 0) {
			return null;
		}
		return siblings.get(index - 1);
	}

	/** Returns the first entity (pre-order) that was not parsed completely, or <code>null</code> if there is none. */
	public static ShallowEntity findIncompleteEntity(Collection<ShallowEntity> entities) {
		List<ShallowEntity> incomplete = selectEntities(entities, entity -> !entity.isCompleted());
		if (incomplete.isEmpty()) {
			return null;
		}
		return incomplete.get(0);
	}

	/** Returns the innermost entity whose lines include the given 1-based line. */
	public static Optional<ShallowEntity> findEntityForLine(int line, Collection<ShallowEntity> entities) {
		for (ShallowEntity entity : entities) {
			if (entity.getStartLine() <= line && line <= entity.getEndLine()) {
				Optional<ShallowEntity> inner = findEntityForLine(line, entity.getChildren());
				if (inner.isPresent()) {
					return inner;
				}
				return Optional.of(entity);
			}
		}
		return Optional.empty();
	}

	/**
	 * Base class for visitors that collect the entities for which {@link #collect(ShallowEntity)} returns
	 * <code>true</code>.
	 */
	public abstract static class CollectingVisitorBase implements IShallowEntityVisitor {

		/** The collected entities. */
		private final List<ShallowEntity> collected = new ArrayList<>();

		/** Returns whether the entity is to be collected. */
		protected abstract boolean collect(ShallowEntity entity);

		/** {@inheritDoc} */
		@Override
		public boolean visit(ShallowEntity entity) {
			if (collect(entity)) {
				collected.add(entity);
			}
			return true;
		}

		/** {@inheritDoc} */
		@Override
		public void endVisit(ShallowEntity entity) {
			// nothing to do
		}

		/** Traverses the given entities and returns the collected ones in pre-order. */
		public List<ShallowEntity> apply(Collection<ShallowEntity> entities) {
			collected.clear();
			for (ShallowEntity entity : entities) {
				entity.traverse(this);
			}
			return new ArrayList<>(collected);
		}
	}
}
