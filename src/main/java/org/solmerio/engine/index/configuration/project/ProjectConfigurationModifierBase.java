package org.solmerio.engine.index.configuration.project;

/**
 * A change that an analysis configuration makes to the triggers created by all analyses of a
 * project. Modifiers are applied after all analyses have been configured.
 */
public abstract class ProjectConfigurationModifierBase {

	/** Modifies the given trigger. */
	public abstract void modifyTrigger(TriggerBuilder trigger);
}
