package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.Objects;

import com.melnevo.index.testgap.MethodLocation;

/**
 * Identifies a method by the uniform path of its file and an id of the method within that file. Instances should be
 * obtained from {@link MethodIdPool}, which shares equal instances.
 */
public final class MethodId implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Separator of path and local id in {@link #toIndexKey()}. */
	private static final String KEY_SEPARATOR = "#!#";

	/** The uniform path of the file of the method. */
	private final String uniformPath;

	/** The id of the method within its file. */
	private final int localId;

	/** Constructor. */
	MethodId(String uniformPath, int localId) {
		this.uniformPath = uniformPath;
		this.localId = localId;
	}

	/**
	 * Returns the id of the method at the given location: within its file, a method is identified by the offset at
	 * which it starts.
	 */
	public static MethodId of(MethodLocation location) {
		return MethodIdPool.getOrCreate(location.getUniformPath(), location.getRegion().getStart());
	}

	/** Returns the uniform path of the file of the method. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the id of the method within its file. */
	public int getLocalId() {
		return localId;
	}

	/** Returns the key of the method in indexes: the path and the local id separated by {@code #!#}. */
	public String toIndexKey() {
		return uniformPath + KEY_SEPARATOR + localId;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof MethodId)) {
			return false;
		}
		MethodId methodId = (MethodId) other;
		return localId == methodId.localId && uniformPath.equals(methodId.uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, localId);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return toIndexKey();
	}
}
