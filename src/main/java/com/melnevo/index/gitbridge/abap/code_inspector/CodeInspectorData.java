package com.melnevo.index.gitbridge.abap.code_inspector;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One finding of the SAP Code Inspector for an ABAP file, as stored in the JSON results file
 * ({@code .sci}) beside the file: the line it starts at, the id of its finding type and its message.
 */
public class CodeInspectorData {

	/** The line the finding starts at (1-based). */
	@JsonProperty("startLine")
	private final int startLine;

	/** The id of the finding type (the Code Inspector check and message code). */
	@JsonProperty("findingTypeId")
	private final String findingTypeId;

	/** The message of the finding. */
	@JsonProperty("message")
	private final String message;

	/** Constructor. */
	@JsonCreator
	public CodeInspectorData(@JsonProperty("startLine") int startLine,
			@JsonProperty("findingTypeId") String findingTypeId, @JsonProperty("message") String message) {
		this.startLine = startLine;
		this.findingTypeId = findingTypeId;
		this.message = message;
	}

	/** Returns the line the finding starts at (1-based). */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the id of the finding type. */
	public String getFindingTypeId() {
		return findingTypeId;
	}

	/** Returns the message of the finding. */
	public String getMessage() {
		return message;
	}
}
