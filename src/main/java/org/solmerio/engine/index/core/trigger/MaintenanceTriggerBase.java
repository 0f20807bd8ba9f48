package org.solmerio.engine.index.core.trigger;

/**
 * Base class of privileged triggers that maintain the whole instance (e.g. cleanups) and run as
 * jobs of the maintenance pseudo-project.
 */
public abstract class MaintenanceTriggerBase extends PrivilegedTriggerBase {

	/** Maintenance triggers run with maintenance concurrency. */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.MAINTENANCE;
	}
}
