package org.solmerio.lib.commons.factory;

/**
 * Creates objects on request.
 *
 * @param <T>
 *            type of the created objects
 * @param <X>
 *            type of the exception thrown when creation fails
 */
@FunctionalInterface
public interface IFactory<T, X extends Exception> {

	/** Creates an object. */
	T create() throws X;
}
