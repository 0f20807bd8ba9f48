package org.solmerio.engine.index.debug;

/** Events on which debug dumps (data for analyzing problems) can be written. */
public enum EDebugDumpEvent {

	/** The Git connection detected an inconsistency that requires a rollback. */
	GIT_TRIGGERED_ROLLBACK;
}
