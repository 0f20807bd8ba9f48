package org.solmerio.engine.service.admin;

import org.solmerio.engine.index.run.RollbackTrigger;

/**
 * Rollback of a project requested manually (for debugging and recovery): the
 * analysis data written at or after the commit of the job is removed, and the
 * later commits are analyzed again.
 */
public class ForceRollbackTrigger extends RollbackTrigger {
	// behaves like a regular rollback; the own class marks the job as forced in logs and job lists
}
