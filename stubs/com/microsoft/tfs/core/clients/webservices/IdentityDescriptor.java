/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.clients.webservices;

/** Stand-in for the descriptor of an identity: its type and identifier. */
public class IdentityDescriptor {

	/** The type of the identity. */
	private final String identityType;

	/** The identifier of the identity. */
	private final String identifier;

	/** Constructor. */
	public IdentityDescriptor(String identityType, String identifier) {
		this.identityType = identityType;
		this.identifier = identifier;
	}

	/** Returns the type of the identity. */
	public String getIdentityType() {
		return identityType;
	}

	/** Returns the identifier of the identity. */
	public String getIdentifier() {
		return identifier;
	}
}
