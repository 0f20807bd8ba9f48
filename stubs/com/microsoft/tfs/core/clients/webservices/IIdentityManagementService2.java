/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.clients.webservices;

/** Stand-in for the identity management service of a TFS. */
public interface IIdentityManagementService2 {

	/** Reads the identity found by the given search. */
	TeamFoundationIdentity readIdentity(IdentitySearchFactor searchFactor, String factorValue,
			MembershipQuery queryMembership, ReadIdentityOptions readOptions);

	/** Reads the identities with the given descriptors. */
	TeamFoundationIdentity[] readIdentities(IdentityDescriptor[] descriptors, MembershipQuery queryMembership,
			ReadIdentityOptions readOptions, String[] propertyNameFilters, IdentityPropertyScope propertyScope);
}
