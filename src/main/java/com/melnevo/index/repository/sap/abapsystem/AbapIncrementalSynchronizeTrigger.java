package com.melnevo.index.repository.sap.abapsystem;

/** Scheduled incremental synchronization of an ABAP system connection (changed code only). */
public class AbapIncrementalSynchronizeTrigger extends AbapSynchronizeTriggerBase {

	/** {@inheritDoc} */
	@Override
	protected EUpdateMode getTriggerMode() {
		return EUpdateMode.INCREMENT;
	}
}
