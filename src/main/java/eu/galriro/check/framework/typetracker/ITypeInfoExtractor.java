package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Extracts the variables that an entity declares.
 */
public interface ITypeInfoExtractor {

	/** Returns the variables declared by the entity itself (e.g. a method's parameters), not by its children. */
	List<TypedVariable> extract(ShallowEntity entity);
}
