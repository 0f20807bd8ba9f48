/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.clients.webservices;

/** Stand-in for the ways to search identities. */
public enum IdentitySearchFactor {

	/** By account name. */
	ACCOUNT_NAME,

	/** By display name. */
	DISPLAY_NAME,

	/** By identifier (SID). */
	IDENTIFIER,

	/** By mail address. */
	MAIL_ADDRESS
}
