package org.solmerio.engine.index.issue;

import java.io.Serializable;
import java.util.Objects;

/** Describes an issue metric: the issue query whose matching issues are counted under a uniform path. */
public class IssueMetricDescriptor implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The uniform path of the metric (below the issue metric path prefix). */
	private final String uniformPath;

	/** The issue query. */
	private final String query;

	/** Creates a descriptor. */
	public IssueMetricDescriptor(String uniformPath, String query) {
		this.uniformPath = uniformPath;
		this.query = query;
	}

	/** Returns the uniform path of the metric. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the issue query. */
	public String getQuery() {
		return query;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IssueMetricDescriptor)) {
			return false;
		}
		IssueMetricDescriptor other = (IssueMetricDescriptor) obj;
		return Objects.equals(uniformPath, other.uniformPath) && Objects.equals(query, other.query);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, query);
	}
}
