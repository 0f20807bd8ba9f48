package com.melnevo.index.requirements_tracing.tools.rtc.model;

/** The roles of links between Rational Team Concert (RTC) work items, with their readable names and link types. */
public enum ERtcWorkItemLinkRole {

	/** The parent of a work item. */
	PARENT("Parent", "com.ibm.team.workitem.linktype.parentworkitem"),

	/** A related work item. */
	RELATED("Related", "com.ibm.team.workitem.linktype.relatedworkitem"),

	/** A work item that blocks or depends on the work item. */
	BLOCKS("Blocks", "com.ibm.team.workitem.linktype.blocksworkitem"),

	/** A duplicate of the work item. */
	DUPLICATE("Duplicate", "com.ibm.team.workitem.linktype.duplicateworkitem"),

	/** A copy of the work item. */
	COPIED("Copied", "com.ibm.team.workitem.linktype.copiedworkitem"),

	/** A work item tracked by the work item. */
	TRACKS("Tracks", "com.ibm.team.workitem.linktype.tracksworkitem"),

	/** A work item resolved by the work item. */
	RESOLVES("Resolves", "com.ibm.team.workitem.linktype.resolvesworkitem");

	/** The readable name of the role. */
	private final String readableName;

	/** The RTC link type. */
	private final String type;

	/** Constructor. */
	ERtcWorkItemLinkRole(String readableName, String type) {
		this.readableName = readableName;
		this.type = type;
	}

	/**
	 * Returns the link type of the role with the given readable name (ignoring case).
	 *
	 * @throws IllegalArgumentException
	 *             if there is no such role
	 */
	public static String getTypeForReadableLinkRole(String readableName) {
		for (ERtcWorkItemLinkRole role : values()) {
			if (role.readableName.equalsIgnoreCase(readableName)) {
				return role.type;
			}
		}
		throw new IllegalArgumentException("Unknown RTC work item link role: " + readableName);
	}

	/** Returns the readable name of the role of the link type, or the link type itself if it has no known role. */
	public static String getReadableLinkRoleForType(String type) {
		for (ERtcWorkItemLinkRole role : values()) {
			if (role.type.equals(type)) {
				return role.readableName;
			}
		}
		return type;
	}
}
