package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * The result of type tracking on the entities of a file: the variables visible at each entity.
 */
public interface ITypeResolution {

	/** Returns the variables visible at the given entity (including those it declares itself). */
	ScopedTypeLookup getTypeLookup(ShallowEntity entity);
}
