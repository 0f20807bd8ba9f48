package org.solmerio.engine.index.accounts;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.IConnectorEnum;

/**
 * Credentials (an account) for an external tool, such as a repository or an issue tracker, stored under a unique
 * name.
 */
public class ExternalCredentials implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The unique name of the credentials. */
	public final String credentialsName;

	/** The URI of the external tool. */
	public final String uri;

	/** The user name; may be {@code null}. */
	public final String username;

	/** The password or token; may be {@code null}. */
	public final String password;

	/** The kind of connector these credentials are meant for; may be {@code null}. */
	public final ConnectorTypeInfo connectorTypeInfo;

	/** Creates credentials with only a name and a URI. */
	public ExternalCredentials(String credentialsName, String uri) {
		this(credentialsName, uri, null, null, null);
	}

	/** Creates credentials. */
	public ExternalCredentials(String credentialsName, String uri, String username, String password,
			ConnectorTypeInfo connectorTypeInfo) {
		this.credentialsName = credentialsName;
		this.uri = uri;
		this.username = username;
		this.password = password;
		this.connectorTypeInfo = connectorTypeInfo;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ExternalCredentials)) {
			return false;
		}
		ExternalCredentials other = (ExternalCredentials) obj;
		return Objects.equals(credentialsName, other.credentialsName) && Objects.equals(uri, other.uri)
				&& Objects.equals(username, other.username) && Objects.equals(password, other.password)
				&& Objects.equals(connectorTypeInfo, other.connectorTypeInfo);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(credentialsName, uri, username, password, connectorTypeInfo);
	}

	/** Returns the name and URI (never the password). */
	@Override
	public String toString() {
		return credentialsName + " (" + uri + ")";
	}

	/** The type of connector (e.g. issue tracker) and the concrete connector that credentials are meant for. */
	public static class ConnectorTypeInfo implements Serializable {

		/** Version of this class for serialization. */
		private static final long serialVersionUID = 1;

		/** The type of connector. */
		public final EConnectorType connectorType;

		/** The concrete connector, a constant of the enum belonging to the connector type. */
		public final IConnectorEnum<?> connectorEnum;

		/** Creates the info. */
		public ConnectorTypeInfo(EConnectorType connectorType, IConnectorEnum<?> connectorEnum) {
			this.connectorType = connectorType;
			this.connectorEnum = connectorEnum;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ConnectorTypeInfo)) {
				return false;
			}
			ConnectorTypeInfo other = (ConnectorTypeInfo) obj;
			return connectorType == other.connectorType && Objects.equals(connectorEnum, other.connectorEnum);
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(connectorType, connectorEnum);
		}
	}
}
