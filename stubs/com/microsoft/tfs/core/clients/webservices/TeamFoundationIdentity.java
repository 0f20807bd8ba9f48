/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.clients.webservices;

import java.util.Map;

/** Stand-in for an identity (user or group) of a TFS. */
public interface TeamFoundationIdentity {

	/** Returns the descriptor. */
	IdentityDescriptor getDescriptor();

	/** Returns the display name. */
	String getDisplayName();

	/** Returns the unique name. */
	String getUniqueName();

	/** Returns whether the identity is a group. */
	boolean isContainer();

	/** Returns the descriptors of the members. */
	IdentityDescriptor[] getMembers();

	/** Returns the property with the given name. */
	Object getProperty(String name);

	/** Returns all properties as name/value entries. */
	Iterable<Map.Entry<String, Object>> getProperties();
}
