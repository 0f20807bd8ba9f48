package com.melnevo.index.simulink.tracing;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Test coverage of the blocks of a Simulink model derived from the coverage of the code generated from it: for each
 * block ID, the lines of the generated source files that trace to the block.
 */
public class DerivedTestCoverageInfo implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The traced source lines by block ID and source file uniform path. */
	@JsonProperty("sourceLinesByBlockId")
	private final HashMap<String, HashMap<String, List<Integer>>> sourceLinesByBlockId;

	/** The time (epoch milliseconds) of the coverage data the info is based on. */
	@JsonProperty("timestamp")
	private long timestamp;

	/** Constructor. */
	public DerivedTestCoverageInfo(Map<String, ? extends Map<String, List<Integer>>> sourceLinesByBlockId,
			long timestamp) {
		this.sourceLinesByBlockId = new HashMap<>();
		sourceLinesByBlockId.forEach((blockId, lines) -> this.sourceLinesByBlockId.put(blockId, new HashMap<>(lines)));
		this.timestamp = timestamp;
	}

	/** Returns the uniform paths of the source files of all blocks (may contain duplicates). */
	public Stream<String> getSourceUniformPathAsStream() {
		return sourceLinesByBlockId.values().stream().flatMap(lines -> lines.keySet().stream());
	}

	/** Sets the timestamp. */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
