/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.clients.webservices;

/** Stand-in for the options of reading identities. */
public enum ReadIdentityOptions {

	/** No options. */
	NONE,

	/** Include read-only memberships. */
	INCLUDE_READ_FROM_SOURCE
}
