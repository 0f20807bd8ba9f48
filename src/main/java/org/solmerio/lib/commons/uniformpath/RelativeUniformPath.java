package org.solmerio.lib.commons.uniformpath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of path segments that is not tied to a root; it can be appended to a
 * {@link UniformPath} with {@link UniformPath#resolve(RelativeUniformPath)}.
 */
public final class RelativeUniformPath implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The unescaped segments. */
	private final List<String> segments;

	/** Constructor. */
	private RelativeUniformPath(List<String> segments) {
		this.segments = segments;
	}

	/** Creates a relative path from unescaped segments. */
	public static RelativeUniformPath of(String... segments) {
		return of(Arrays.asList(segments));
	}

	/** Creates a relative path from unescaped segments. */
	public static RelativeUniformPath of(List<String> segments) {
		return new RelativeUniformPath(new ArrayList<>(segments));
	}

	/** Returns the unescaped segments. */
	public List<String> getSegments() {
		return new ArrayList<>(segments);
	}

	/**
	 * Returns a relative path with the segments of the escaped suffix (as
	 * {@link UniformPath#escapeSegment(String)} returns them) appended.
	 */
	public RelativeUniformPath addSuffix(String escapedSuffix) {
		List<String> result = new ArrayList<>(segments);
		result.addAll(UniformPath.splitEscaped(escapedSuffix));
		return new RelativeUniformPath(result);
	}

	/** Returns the escaped segments joined with slashes. */
	@Override
	public String toString() {
		return UniformPath.joinEscaped(segments);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof RelativeUniformPath && segments.equals(((RelativeUniformPath) obj).segments);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return segments.hashCode();
	}
}
