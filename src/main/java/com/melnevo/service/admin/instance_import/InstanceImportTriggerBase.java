package com.melnevo.service.admin.instance_import;

import com.melnevo.index.admin.instance_import.EInstanceImportState;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.admin.instance_import.InstanceImportIndex;
import com.melnevo.index.admin.instance_import.InstanceImportProgress;

import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;

/**
 * Base class for the triggers that import data from another Melnevo instance. The connection to the source instance
 * is taken from the credentials stored in the {@link InstanceImportIndex}.
 */
public abstract class InstanceImportTriggerBase extends PrivilegedTriggerBase {

	/** The client for calling the source instance. */
	protected ServiceClient client;

	/** The connection details of the source instance. */
	protected ServerDetails serverDetails;

	/** {@inheritDoc} */
	@Override
	public void execute() throws SolmeRioException {
		Optional<InstanceCredentials> credentials = openInstanceImportIndex().getCredentials();
		if (!credentials.isPresent()) {
			getLogger().error("Instance import aborted: no credentials of the source instance are stored.");
			return;
		}
		client = new ServiceClient();
		serverDetails = credentials.get().toServerDetails();
		try {
			doExecute();
		} catch (ServiceCallException e) {
			getLogger().error("Instance import failed: " + e.getMessage(), e);
			throw new SolmeRioException("Instance import failed: " + e.getMessage(), e);
		}
	}

	/** Performs the import step. */
	protected abstract void doExecute() throws StorageException, ServiceCallException;

	/** Opens the index holding the state of the instance import. */
	protected InstanceImportIndex openInstanceImportIndex() throws StorageException {
		return storageLayer.openGlobalIndex(InstanceImportIndex.class, null);
	}

	/**
	 * Checks that the import is in the given state.
	 * 
	 * @throws StorageException
	 *             if it is in another state.
	 */
	protected void expectState(EInstanceImportState expectedState) throws StorageException {
		EInstanceImportState state = openInstanceImportIndex().getImportProgress().getState();
		if (state != expectedState) {
			throw new StorageException(
					"Expected instance import to be in state " + expectedState + ", but was in state " + state);
		}
	}

	/** Sets the state of the import (dropping any progress message). */
	protected void setState(EInstanceImportState state) throws StorageException {
		openInstanceImportIndex().setImportProgress(new InstanceImportProgress(state));
	}
}
