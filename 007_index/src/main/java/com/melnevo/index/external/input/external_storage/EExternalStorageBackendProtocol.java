package com.melnevo.index.external.input.external_storage;

import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Protocol of the API of an external storage backend
 */
@ExportToTypeScript
public enum EExternalStorageBackendProtocol {
	/** An S3 compatible object store */
	S3(ERepositoryConnector.S3_EXTERNAL_STORAGE_BACKEND);

	private final ERepositoryConnector connectorType;

	EExternalStorageBackendProtocol(ERepositoryConnector connectorType) {
		this.connectorType = connectorType;
	}

	/**
	 * Connector type that belongs to this protocol. Each constant is bound to exactly one
	 * connector through its constructor argument.
	 */
	public ERepositoryConnector getConnectorType() {
		return connectorType;
	}
}
