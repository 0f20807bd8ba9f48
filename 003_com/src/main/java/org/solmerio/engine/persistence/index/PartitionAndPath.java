package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Partition & file path pair.
 */
public class PartitionAndPath implements Serializable, Comparable<PartitionAndPath> {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** The partition. */
	private final String partition;

	/** The uniform path. */
	private final String uniformPath;

	/** Ctor. */
	public PartitionAndPath(String partition, String uniformPath) {
		this.partition = partition;
		this.uniformPath = uniformPath;
	}

	/** Ctor. */
	public PartitionAndPath(String partition, UniformPath uniformPath) {
		this.partition = partition;
		// Only the string form is kept, so both constructors give equal instances for the same
		// path text.
		this.uniformPath = uniformPath.toString();
	}

	/** Ctor. */
	public PartitionAndPath(Pair<String, String> partitionAndPath) {
		this(partitionAndPath.getFirst(), partitionAndPath.getSecond());
	}

	/**
	 * Creates the key of a coverage unit (a test or an execution unit) from the partition it was uploaded to and its
	 * uniform path.
	 */
	public static PartitionAndPath forCoverageUnit(String partition, String uniformPath) {
		return new PartitionAndPath(partition, uniformPath);
	}

	/** Returns the partition. */
	public String getPartition() {
		return partition;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the path as {@link UniformPath} */
	public UniformPath toTestUniformPath() {
		// Conversion goes through the test-path utility rather than a plain split of the string.
		return TestUniformPathUtils.convertToUniformPath(uniformPath);
	}

	@Override
	public int hashCode() {
		// Hash and equality use both fields, so instances work as map keys and set members. Null
		// fields are tolerated here.
		return Objects.hash(partition, uniformPath);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		PartitionAndPath that = (PartitionAndPath) obj;
		return Objects.equals(partition, that.partition) && Objects.equals(uniformPath, that.uniformPath);
	}

	@Override
	public String toString() {
		return partition + ' ' + uniformPath;
	}

	@Override
	public int compareTo(PartitionAndPath other) {
		// Orders by partition, then by path. Unlike equals, a null field throws a
		// NullPointerException here.
		return Comparator.comparing(PartitionAndPath::getPartition)
				.thenComparing(PartitionAndPath::getUniformPath).compare(this, other);
	}

}
