package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * Tracks the types of the variables in the entities of a file.
 */
public interface ITypeTracker {

	/** Creates the type resolution for the top-level entities of a file. */
	ITypeResolution createTypeResolution(List<ShallowEntity> entities, ILogger logger);
}
