package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Tuple class for holding a partition name and a path.
 */
public class PartitionAndPath implements Serializable {
	/** Java serial version UID. */
	private static final long serialVersionUID = 1L;
	/** the unique name of the partition */
	private final String partition;
	/** path is a string defined in UniformPath format */
	private final String uniformPath;

	/** Constructor. */
	public PartitionAndPath(String partition, String uniformPath) {
		this.partition = partition;
		this.uniformPath = uniformPath;
	}

	/** Constructor. */
	public PartitionAndPath(String partition, UniformPath uniformPath) {
		this.partition = partition;
		// Only the string form is kept, so equality and hashing compare path strings. A null
		// UniformPath throws NullPointerException here.
		this.uniformPath = uniformPath.toString();
	}

	/** Constructor. */
	public PartitionAndPath(Pair<String, String> partitionAndPath) {
		this(partitionAndPath.getFirst(), partitionAndPath.getSecond());
	}

	/** Get partition */
	public String getPartition() {
		return partition;
	}

	/** Get path */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Convert path to UniformPath */
	public UniformPath toUniformPath() {
		// Rebuilds a UniformPath from the stored string on every call.
		return UniformPathCompatibilityUtil.convert(uniformPath);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so instances work as hash keys. Null fields are
		// allowed.
		return Objects.hash(partition, uniformPath);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Comparing classes means instances of a subclass are never equal to a PartitionAndPath.
		if (o == null || getClass() != o.getClass())
			return false;
		PartitionAndPath that = (PartitionAndPath) o;
		return Objects.equals(partition, that.partition) && Objects.equals(uniformPath, that.uniformPath);
	}
}
