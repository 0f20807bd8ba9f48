package org.solmerio.engine.commons.findings.location;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The location of a finding in a region of the text of an element. Offsets are character offsets
 * in the raw (unfiltered) text, lines are 1-based; all are inclusive. An unknown offset is -1.
 */
@ExportToJavaScript
public class TextRegionLocation extends ElementLocation {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The offset of the first character, or -1 if unknown. */
	@JsonProperty("rawStartOffset")
	private final int rawStartOffset;

	/** The offset of the last character, or -1 if unknown. */
	@JsonProperty("rawEndOffset")
	private final int rawEndOffset;

	/** The first line. */
	@JsonProperty("rawStartLine")
	private final int rawStartLine;

	/** The last line. */
	@JsonProperty("rawEndLine")
	private final int rawEndLine;

	/** Constructor. */
	@JsonCreator
	public TextRegionLocation(@JsonProperty("location") String location,
			@JsonProperty("uniformPath") String uniformPath, @JsonProperty("rawStartOffset") int rawStartOffset,
			@JsonProperty("rawEndOffset") int rawEndOffset, @JsonProperty("rawStartLine") int rawStartLine,
			@JsonProperty("rawEndLine") int rawEndLine) {
		super(location, uniformPath);
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	/** Returns the offset of the first character, or -1 if unknown. */
	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** Returns the offset of the last character, or -1 if unknown. */
	public int getRawEndOffset() {
		return rawEndOffset;
	}

	/** Returns the first line. */
	public int getRawStartLine() {
		return rawStartLine;
	}

	/** Returns the last line. */
	public int getRawEndLine() {
		return rawEndLine;
	}

	/** Returns the uniform path with the lines, e.g. "src/A.java:3-5". */
	@Override
	public String toLocationString() {
		return getUniformPath() + ":" + rawStartLine + "-" + rawEndLine;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		TextRegionLocation other = (TextRegionLocation) obj;
		return rawStartOffset == other.rawStartOffset && rawEndOffset == other.rawEndOffset
				&& rawStartLine == other.rawStartLine && rawEndLine == other.rawEndLine;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}
}
