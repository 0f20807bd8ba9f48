package org.solmerio.engine.index.accounts;

/** A connector descriptor that accesses its tool with stored {@link ExternalCredentials}. */
public interface ICredentialsBasedConnectorDescriptor {

	/** Returns the name of the credentials (account) used by the connector. */
	String getAccountIdentifier();
}
