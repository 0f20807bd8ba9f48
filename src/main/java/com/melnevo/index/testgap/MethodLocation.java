package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * The location of a method: the uniform path of its file and its offset region within that file.
 */
public final class MethodLocation implements Serializable, Comparable<MethodLocation> {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Separator between the parts of the key created by {@link #toIndexKey()}. */
	private static final String KEY_SEPARATOR = "#!#";

	/** The uniform path of the file that contains the method. */
	private final String uniformPath;

	/** The offset region of the method in its file. */
	private final OffsetBasedRegion region;

	/** Constructor. */
	public MethodLocation(String uniformPath, OffsetBasedRegion region) {
		this.uniformPath = uniformPath;
		this.region = region;
	}

	/** Returns the uniform path of the file that contains the method. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the offset region of the method in its file. */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	/**
	 * Returns a string key that identifies this location in an index, made of the uniform path and the start and end
	 * offset, e.g. {@code src/A.java#!#10-42}.
	 */
	public String toIndexKey() {
		return uniformPath + KEY_SEPARATOR + region.getStart() + "-" + region.getEnd();
	}

	/** Orders by uniform path, then by start and end offset. */
	@Override
	public int compareTo(MethodLocation other) {
		int result = uniformPath.compareTo(other.uniformPath);
		if (result != 0) {
			return result;
		}
		result = Integer.compare(region.getStart(), other.region.getStart());
		if (result != 0) {
			return result;
		}
		return Integer.compare(region.getEnd(), other.region.getEnd());
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof MethodLocation)) {
			return false;
		}
		MethodLocation location = (MethodLocation) other;
		return uniformPath.equals(location.uniformPath) && region.getStart() == location.region.getStart()
				&& region.getEnd() == location.region.getEnd();
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, region.getStart(), region.getEnd());
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uniformPath + ":" + region.getStart() + "-" + region.getEnd();
	}
}
