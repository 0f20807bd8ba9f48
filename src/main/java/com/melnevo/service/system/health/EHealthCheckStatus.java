package com.melnevo.service.system.health;

/**
 * The result status of a system health check. Declared in increasing severity: the ordinal serves as the return code
 * of the health check service.
 */
public enum EHealthCheckStatus {

	/** Everything is fine. */
	OK,

	/** Something needs attention. */
	WARNING,

	/** Something is broken. */
	CRITICAL
}
