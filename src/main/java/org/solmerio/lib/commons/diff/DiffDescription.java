package org.solmerio.lib.commons.diff;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Describes the differences between a left and a right text: the line regions that changed on
 * each side. Each list holds pairs of first and last line (1-based, inclusive); an empty region
 * (last before first) marks where lines were added on the other side.
 */
public class DiffDescription implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The name of the kind of diff, e.g. "line-based". */
	@JsonProperty("name")
	private final String name;

	/** The changed line regions of the left text as pairs of first and last line. */
	@JsonProperty("leftChangeLines")
	private final List<Integer> leftChangeLines;

	/** The changed line regions of the right text as pairs of first and last line. */
	@JsonProperty("rightChangeLines")
	private final List<Integer> rightChangeLines;

	/** Constructor. */
	public DiffDescription(String name, List<Integer> leftChangeLines, List<Integer> rightChangeLines) {
		this.name = name;
		this.leftChangeLines = new ArrayList<>(leftChangeLines);
		this.rightChangeLines = new ArrayList<>(rightChangeLines);
	}

	/** Returns the changed line regions of the left text as pairs of first and last line. */
	public List<Integer> getLeftChangeLines() {
		return leftChangeLines;
	}

	/** Returns the changed line regions of the right text as pairs of first and last line. */
	public List<Integer> getRightChangeLines() {
		return rightChangeLines;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name + ": left " + leftChangeLines + ", right " + rightChangeLines;
	}
}
