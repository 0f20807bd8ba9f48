package org.solmerio.engine.dotnet.types;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents a (qualified) code entity, e.g. a namespace, a type or a method.
 */
public class CodeEntity {

	/** Type of a {@link CodeEntity}. */
	public static enum ECodeEntityType {

		/** Dummy */
		ROOT,

		/** Namespace */
		NAMESPACE,

		/** Type */
		TYPE,

		/** Method */
		METHOD;
	}

	/** Creates a root object. */
	public static CodeEntity createRootEntity() {
		// The root's name is empty, so its children take their local name without a prefix, and
		// its null separator is never concatenated.
		return new CodeEntity(null, ECodeEntityType.ROOT, null, "", null);
	}

	/** Children of this entity. */
	private final List<CodeEntity> children = new ArrayList<>();

	/** String between this object and its child. */
	private final String childSeparator;

	/** The type of this code entity. */
	private final ECodeEntityType type;

	/** The corresponding shallow entity. */
	private final ShallowEntity entity;

	/** The fully qualified name of this entity. */
	private final String fullyQualifiedName;

	/**
	 * Create a new code entity object. The constructor registers with the
	 * specified parent if one is given.
	 * <p>
	 * If the parent is given and its fully qualified name is not empty, the
	 * fully qualified name is the parent's name, the parent's child separator
	 * and the local name. Otherwise it is the local name.
	 * 
	 * @param localname
	 *            the local name of this entity (i.e. without the name of any
	 *            parent). May be {@code null} or empty (but see above).
	 * @param entity
	 *            the shallow entity this backs. May be {@code null}, e.g. for
	 *            the root entity.
	 * @param childSeparator
	 *            the string that separates code entity names of this entity
	 *            from names of child entities.
	 * @param parent
	 *            the parent code entity or {@code null} if no parent.
	 */
	/* package */CodeEntity(String localname, ECodeEntityType type, ShallowEntity entity, String childSeparator,
			CodeEntity parent) {
		this.type = type;
		this.childSeparator = childSeparator;
		this.entity = entity;

		// A parent with a null or empty name adds no prefix. For example, parent "A.B" with
		// separator "." and local name "C" gives "A.B.C", while a root child named "A" gives just
		// "A".
		if (parent != null && !StringUtils.isEmpty(parent.getFullyQualifiedName())) {
			fullyQualifiedName = parent.getFullyQualifiedName() + parent.getChildSeparator() + localname;
		} else {
			fullyQualifiedName = localname;
		}

		// Registration comes last, after all fields are set; only the parent keeps a link, and the
		// child holds no reference back to it.
		if (parent != null) {
			parent.children.add(this);
		}
	}

	/** Returns the children of this code entity. */
	public UnmodifiableList<CodeEntity> getChildren() {
		return CollectionUtils.asUnmodifiable(children);
	}

	/** Returns the fully qualified name */
	public String getFullyQualifiedName() {
		return fullyQualifiedName;
	}

	/** Returns the backing shallow entity. */
	public ShallowEntity getShallowEntity() {
		return entity;
	}

	/** Returns the type. */
	public ECodeEntityType getType() {
		return type;
	}

	/** Returns the child separator. */
	public String getChildSeparator() {
		return childSeparator;
	}

	/**
	 * Returns the fully qualified names of all nested types and namespaces.
	 * Entities without a name are skipped.
	 */
	public List<String> collectTypeAndNamespaceNames() {
		List<CodeEntity> typesAndNamespaces = new ArrayList<>();
		collectEntities(this, EnumSet.of(ECodeEntityType.NAMESPACE, ECodeEntityType.TYPE), typesAndNamespaces);
		List<String> typeNames = new ArrayList<>();
		for (CodeEntity typeEntity : typesAndNamespaces) {
			String name = typeEntity.getFullyQualifiedName();
			// A null name arises only for a null local name under an unnamed parent; such entities
			// are skipped here, but their descendants were still collected.
			if (name != null) {
				typeNames.add(name);
			}
		}
		return typeNames;
	}

	/** Returns the methods of this code entity. */
	public List<CodeEntity> collectMethods() {
		List<CodeEntity> methods = new ArrayList<>();
		collectEntities(this, EnumSet.of(ECodeEntityType.METHOD), methods);
		return methods;
	}

	/** Collects all entities of a certain type (recursively) */
	private void collectEntities(CodeEntity entity, EnumSet<ECodeEntityType> collectedTypes, List<CodeEntity> result) {
		// Depth-first pre-order: a match is added before its own descendants, and the starting
		// entity itself is never included. Recursion continues through non-matching children, so
		// methods nested inside types are still found.
		for (CodeEntity child : entity.getChildren()) {
			if (collectedTypes.contains(child.getType())) {
				result.add(child);
			}
			collectEntities(child, collectedTypes, result);
		}
	}

	@Override
	public String toString() {
		return getFullyQualifiedName();
	}
}
