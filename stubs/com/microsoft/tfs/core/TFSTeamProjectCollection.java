/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; connecting to a TFS fails. */
package com.microsoft.tfs.core;

import com.microsoft.tfs.core.clients.commonstructure.CommonStructureClient;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.config.ConnectionAdvisor;
import com.microsoft.tfs.core.httpclient.Credentials;

import java.net.URI;

/** Stand-in for a connection to a TFS project collection. Connecting always fails, as the SDK is not available. */
public class TFSTeamProjectCollection {

	/** Constructor; always fails. */
	public TFSTeamProjectCollection(URI serverUri, Credentials credentials, ConnectionAdvisor advisor) {
		throw new UnsupportedOperationException("The TFS SDK is not available: cannot connect to " + serverUri);
	}

	/** Returns the configuration server. */
	public TFSConfigurationServer getConfigurationServer() {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}

	/** Closes the connection. */
	public void close() {
		// nothing to close
	}

	/** Returns the URI of the project collection. */
	public URI getBaseURI() {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}

	/** Returns the version control client. */
	public VersionControlClient getVersionControlClient() {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}

	/** Returns the common structure client. */
	public CommonStructureClient getCommonStructureClient() {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}

	/** Returns the client of the given type. */
	public Object getClient(Class<?> clientType) {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}

	/** Ensures that the connection is authenticated. */
	public void ensureAuthenticated() {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}
}
