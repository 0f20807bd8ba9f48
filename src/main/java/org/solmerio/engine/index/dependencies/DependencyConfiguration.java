package org.solmerio.engine.index.dependencies;

import com.melnevo.index.configuration.TriggerConfigurationBase;

import java.util.Set;

import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configuration of the {@link DependencySynchronizer}, which stores the dependencies of the files from their types and
 * the uploaded dependencies.
 */
public class DependencyConfiguration extends TriggerConfigurationBase {

	/** Constructor. */
	public DependencyConfiguration() {
		super("Dependencies", "The dependencies between files and types.", Set.of(), null);
	}

	/** {@inheritDoc} */
	@Override
	protected TriggerBuilder[] createTriggers() {
		TriggerBuilder trigger = new TriggerBuilder(DependencySynchronizer.class, ETriggerConcurrency.PARALLEL);
		trigger.renameIndex("method-to-type-map", MethodToTypeMappingIndex.INDEX_NAME);
		return new TriggerBuilder[] { trigger };
	}
}
