package org.solmerio.engine.core.core;

/**
 * Marker for classes whose instances are used as parameter objects of processors: their fields
 * annotated with {@link ASolmeRioFieldParameter} are filled from the processor's parameters.
 */
public interface ISolmeRioParameterObject {
	// marker interface
}
