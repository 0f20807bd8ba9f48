/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.clients.webservices;

/** Stand-in for the security identifiers of well-known TFS groups. */
public class GroupWellKnownSIDConstants {

	/** The SID of the group of all valid users. */
	public static final String EVERYONE_GROUP_SID = "S-1-9-1551374245-1204400969-2402986413-2179408616-0-0-0-0-3";
}
