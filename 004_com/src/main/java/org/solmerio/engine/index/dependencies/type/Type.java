package org.solmerio.engine.index.dependencies.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Value class representing a type and its relations to other types, i.e. associations.
 */
public class Type implements Serializable {

	/**
	 * Fixed version for serialized instances; changing the fields requires reconsidering it.
	 */
	private static final long serialVersionUID = 1L;

	/** Fully qualified name of the type. */
	private final String name;

	/** Optionally extracted names of attributes/fields within this type */
	private final List<String> attributes;

	/** Optionally extracted list of resolved super-types */
	private final List<String> superTypes;

	/** Optional methods signatures in this type */
	private final List<MethodSignature> methods;

	/** Optionally extracted attributes with their declared types; empty if only names were extracted. */
	private List<AttributeDefinition> attributeDefinitions = new ArrayList<>();

	/** Constructor for minimal data */
	public Type(String name) {
		// The lists stay null, and the getters return null, so "not extracted" stays
		// distinguishable from "extracted but empty".
		this.name = name;
		this.attributes = null;
		this.superTypes = null;
		this.methods = null;
	}

	/** Constructor with all data */
	public Type(String name, List<String> attributes, List<String> superTypes, List<MethodSignature> methods) {
		this.name = name;
		// The lists must be non-null. They are copied, so later changes to the arguments do not
		// affect this type.
		this.attributes = new ArrayList<>(attributes);
		this.superTypes = new ArrayList<>(superTypes);
		this.methods = new ArrayList<>(methods);
	}

	/** Constructor with all data, the attributes with their declared types. */
	public Type(String name, Collection<AttributeDefinition> attributeDefinitions, List<String> superTypes,
			List<MethodSignature> methods) {
		this(name, attributeDefinitions.stream().map(AttributeDefinition::getName).toList(), superTypes, methods);
		this.attributeDefinitions = new ArrayList<>(attributeDefinitions);
	}

	/** Returns the attribute of the given name (ignoring case), if its declared type was extracted. */
	public Optional<AttributeDefinition> getAttributeByName(String attributeName) {
		return attributeDefinitions.stream().filter(attribute -> attribute.getName().equalsIgnoreCase(attributeName))
				.findFirst();
	}

	/** Returns full name of type */
	public String getName() {
		return name;
	}

	/** Returns attributes of type (if any) */
	public List<String> getAttributes() {
		if (attributes == null) {
			return null;
		}
		// Callers get a read-only view and cannot modify the stored list.
		return CollectionUtils.asUnmodifiable(attributes);
	}

	/** Returns resolved super-types (if any) */
	public List<String> getSuperTypes() {
		if (superTypes == null) {
			return null;
		}
		return CollectionUtils.asUnmodifiable(superTypes);
	}

	/** Returns methods of type (if any) */
	public List<MethodSignature> getMethods() {
		if (methods == null) {
			return null;
		}
		return CollectionUtils.asUnmodifiable(methods);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name;
	}

	/** Merges another type into this one */
	public Type merge(Type type, boolean caseInsensitive) {
		boolean namesMatch;
		if (caseInsensitive) {
			namesMatch = name.equalsIgnoreCase(type.getName());
		} else {
			namesMatch = name.equals(type.getName());
		}

		// Merging types with different names fails this assertion. With caseInsensitive, the
		// result keeps this type's spelling of the name.
		CCSMAssert.isTrue(namesMatch, "Names of types do not match: " + name + " vs. " + type.getName());

		// The union removes duplicates, and the merged type always carries full lists.
		List<String> newAttributes = new ArrayList<>(CollectionUtils.unionSet(attributes, type.getAttributes()));
		List<String> newSuperTypes = new ArrayList<>(CollectionUtils.unionSet(superTypes, type.getSuperTypes()));
		List<MethodSignature> newMethods = new ArrayList<>(CollectionUtils.unionSet(methods, type.getMethods()));

		Type merged = new Type(name, newAttributes, newSuperTypes, newMethods);
		merged.attributeDefinitions = new ArrayList<>(
				CollectionUtils.unionSet(attributeDefinitions, type.attributeDefinitions));
		return merged;
	}

}
