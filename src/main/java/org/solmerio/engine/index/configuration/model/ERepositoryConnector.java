package org.solmerio.engine.index.configuration.model;

/**
 * The connectors to source code repositories and artifact stores.
 */
public enum ERepositoryConnector implements IConnectorEnum<ERepositoryConnector> {

	/** GitHub. */
	GITHUB("GitHub"),

	/** GitLab. */
	GITLAB("GitLab"),

	/** Gerrit. */
	GERRIT("Gerrit"),

	/** Bitbucket (cloud). */
	BITBUCKET("Bitbucket"),

	/** Bitbucket Server. */
	BITBUCKET_SERVER("Bitbucket Server"),

	/** Artifactory. */
	ARTIFACTORY("Artifactory"),

	/** An S3 store used as external storage backend. */
	S3_EXTERNAL_STORAGE_BACKEND("S3 External Storage Backend");

	/** The readable name, also the connector type. */
	private final String readableName;

	/** Constructor. */
	ERepositoryConnector(String readableName) {
		this.readableName = readableName;
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}
}
