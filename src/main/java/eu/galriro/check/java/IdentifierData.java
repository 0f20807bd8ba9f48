package eu.galriro.check.java;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * An identifier found in a file: its kind, its name and the entity that declares it.
 */
public class IdentifierData {

	/** The kind of identifier. */
	private final EIdentifierType type;

	/** The name. */
	private final String name;

	/** The declaring entity. */
	private final ShallowEntity entity;

	/** Constructor. */
	public IdentifierData(EIdentifierType type, String name, ShallowEntity entity) {
		this.type = type;
		this.name = name;
		this.entity = entity;
	}

	/** Returns the kind of identifier. */
	public EIdentifierType getType() {
		return type;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the declaring entity. */
	public ShallowEntity getEntity() {
		return entity;
	}
}
