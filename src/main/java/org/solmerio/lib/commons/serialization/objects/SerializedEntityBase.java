package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/**
 * An entity of a Java serialization stream (an object, string, array, enum constant, class or
 * class descriptor), kept in a {@link SerializedEntityPool} under its handle. Entities refer to
 * each other by their handles.
 */
public abstract class SerializedEntityBase {

	/** The pool holding the entity. */
	private final SerializedEntityPool pool;

	/** The handle of the entity in its pool. */
	private final int handle;

	/** Constructor. Registers the entity in the pool. */
	protected SerializedEntityBase(SerializedEntityPool pool, int handle) {
		this.pool = pool;
		this.handle = handle;
		pool.registerEntity(handle, this);
	}

	/** Returns the pool holding the entity. */
	public SerializedEntityPool getPool() {
		return pool;
	}

	/** Returns the handle of the entity in its pool. */
	public int getHandle() {
		return handle;
	}
}
