package org.solmerio.engine.index.shared;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An instance of a code clone: the lines of a file that are part of a clone class (a set of similar code fragments).
 */
@ExportToJavaScript
public class CloneInfo implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The id of the clone class. */
	@JsonProperty("cloneClassId")
	private final String cloneClassId;

	/** The uniform path of the file. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The first line of the clone (1-based). */
	@JsonProperty("startLine")
	private final int startLine;

	/** The last line of the clone (inclusive). */
	@JsonProperty("endLine")
	private final int endLine;

	/** Creates the info. */
	@JsonCreator
	public CloneInfo(@JsonProperty("cloneClassId") String cloneClassId, @JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("startLine") int startLine, @JsonProperty("endLine") int endLine) {
		this.cloneClassId = cloneClassId;
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
	}
}
