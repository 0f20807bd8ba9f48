package org.solmerio.engine.index.core.trigger;

/**
 * The kind of a trigger, which decides how a worker executes its jobs.
 */
public enum ETriggerType {

	/** A trigger made of processor blocks compiled from the project's trigger description. */
	BLOCK,

	/** A trigger class (see {@link PrivilegedTriggerBase}) with access to the whole storage. */
	PRIVILEGED
}
