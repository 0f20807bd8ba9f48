package com.melnevo.index.testgap;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Information about one source of test coverage for the Test Gap analysis: a
 * coverage partition of the project or a cross-annotation project, with the
 * first and last coverage upload in the requested time frame.
 */
@ExportToJavaScript
public class CoverageSourceInfo {

	/** The name of the partition or of the cross-annotation project. */
	private final String name;

	/** The timestamp of the first upload (ms). */
	private final long firstTimestamp;

	/** The timestamp of the last upload (ms). */
	private final long lastTimestamp;

	/** Whether the source is a cross-annotation project instead of a partition. */
	private final boolean crossAnnotationProject;

	/** The commit message of the first upload. */
	private final String firstMessage;

	/** The commit message of the last upload. */
	private final String lastMessage;

	/** Constructor. */
	public CoverageSourceInfo(String name, long firstTimestamp, long lastTimestamp, boolean crossAnnotationProject,
			String firstMessage, String lastMessage) {
		this.name = name;
		this.firstTimestamp = firstTimestamp;
		this.lastTimestamp = lastTimestamp;
		this.crossAnnotationProject = crossAnnotationProject;
		this.firstMessage = firstMessage;
		this.lastMessage = lastMessage;
	}

	/** Returns the name of the partition or of the cross-annotation project. */
	public String getName() {
		return name;
	}

	/** Returns the timestamp of the first upload (ms). */
	public long getFirstTimestamp() {
		return firstTimestamp;
	}

	/** Returns the timestamp of the last upload (ms). */
	public long getLastTimestamp() {
		return lastTimestamp;
	}

	/** Returns whether the source is a cross-annotation project instead of a partition. */
	public boolean isCrossAnnotationProject() {
		return crossAnnotationProject;
	}

	/** Returns the commit message of the first upload. */
	public String getFirstMessage() {
		return firstMessage;
	}

	/** Returns the commit message of the last upload. */
	public String getLastMessage() {
		return lastMessage;
	}
}
