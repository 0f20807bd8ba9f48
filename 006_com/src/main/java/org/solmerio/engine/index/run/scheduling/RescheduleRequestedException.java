package org.solmerio.engine.index.run.scheduling;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Exception thrown by a trigger that wants to reschedule itself.
 */
public class RescheduleRequestedException extends SolmeRioException {

	/** The serial version UID for the exception */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public RescheduleRequestedException() {
		// A fixed message with no cause attached, so handlers can recognise this case only by its
		// type.
		super("Trigger requested to be rescheduled");
	}
}
