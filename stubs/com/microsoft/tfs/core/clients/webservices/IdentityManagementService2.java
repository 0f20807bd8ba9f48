/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.clients.webservices;

import com.microsoft.tfs.core.TFSTeamProjectCollection;

/** Stand-in for the identity management service of a TFS that cannot be reached. */
public class IdentityManagementService2 implements IIdentityManagementService2 {

	/** The connection of the service. */
	private final TFSTeamProjectCollection connection;

	/** Constructor. */
	public IdentityManagementService2(TFSTeamProjectCollection connection) {
		this.connection = connection;
	}

	/** {@inheritDoc} Fails as the server cannot be reached. */
	@Override
	public TeamFoundationIdentity readIdentity(IdentitySearchFactor searchFactor, String factorValue,
			MembershipQuery queryMembership, ReadIdentityOptions readOptions) {
		throw connection.createUnreachableException();
	}

	/** {@inheritDoc} Fails as the server cannot be reached. */
	@Override
	public TeamFoundationIdentity[] readIdentities(IdentityDescriptor[] descriptors, MembershipQuery queryMembership,
			ReadIdentityOptions readOptions, String[] propertyNameFilters, IdentityPropertyScope propertyScope) {
		throw connection.createUnreachableException();
	}
}
