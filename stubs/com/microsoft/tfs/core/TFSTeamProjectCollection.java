/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core;

import com.microsoft.tfs.core.clients.commonstructure.CommonStructureClient;
import com.microsoft.tfs.core.clients.team.TeamService;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.webservices.IIdentityManagementService2;
import com.microsoft.tfs.core.clients.webservices.IdentityManagementService2;
import com.microsoft.tfs.core.config.ConnectionAdvisor;
import com.microsoft.tfs.core.httpclient.Credentials;

import java.net.URI;

/** Stand-in for a connection to a TFS project collection that cannot be reached. */
public class TFSTeamProjectCollection {

	/** The URI of the project collection. */
	private final URI baseUri;

	/** Constructor; it contacts no server. */
	public TFSTeamProjectCollection(URI serverUri, Credentials credentials, ConnectionAdvisor advisor) {
		this.baseUri = serverUri;
	}

	/** Returns the configuration server of the collection. */
	public TFSConfigurationServer getConfigurationServer() {
		return new TFSConfigurationServer();
	}

	/** Closes the connection. */
	public void close() {
		// nothing to close
	}

	/** Returns the URI of the project collection. */
	public URI getBaseURI() {
		return baseUri;
	}

	/** Returns the version control client of the collection. */
	public VersionControlClient getVersionControlClient() {
		return new VersionControlClient(this);
	}

	/** Returns the common structure client of the collection. */
	public CommonStructureClient getCommonStructureClient() {
		return new CommonStructureClient();
	}

	/** Returns the client of the given type: the team service or the identity management service. */
	public Object getClient(Class<?> clientType) {
		if (clientType == TeamService.class) {
			return new TeamService();
		}
		if (clientType == IIdentityManagementService2.class) {
			return new IdentityManagementService2(this);
		}
		throw new IllegalArgumentException("Unknown client type " + clientType.getName());
	}

	/**
	 * Authenticates at the server.
	 *
	 * @throws IllegalStateException
	 *             always, as for a server that cannot be reached: no TFS stands behind this stand-in.
	 */
	public void ensureAuthenticated() {
		throw createUnreachableException();
	}

	/**
	 * Not part of the SDK: returns the failure of every call that would reach the server, as for a server that cannot
	 * be reached.
	 */
	public IllegalStateException createUnreachableException() {
		return new IllegalStateException("Cannot reach the TFS at " + baseUri + ": no TFS stands behind the stand-in"
				+ " of the TFS SDK");
	}
}
