package com.melnevo.index.repository.sap.abapsystem;

/** Scheduled full synchronization of an ABAP system connection (code and Code Inspector results). */
public class AbapFullSynchronizeTrigger extends AbapSynchronizeTriggerBase {

	/** {@inheritDoc} */
	@Override
	protected EUpdateMode getTriggerMode() {
		return EUpdateMode.FULL;
	}
}
