package org.solmerio.engine.index.shared;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A finding that is tracked over its commit range. Tracked findings are the basis of the finding index.
 * A tracked finding lives from a birth commit it first appeared in until a death commit in which it was last seen.
 * It is alive if it does not yet have a death commit.
 */
@ExportToJavaScript
public class TrackedFinding extends IndexFinding implements Serializable, Comparable<TrackedFinding> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * The identifier of the finding index partition this finding belongs to. This is not serialized by XStream.
	 */
	@XStreamOmitField
	private final String findingIndexPartition;

	/** ID of this tracked finding, e.g. "CQ_002_1-3". */
	private String id;

	/** The commit for which this tracked finding was created. */
	private final CommitDescriptor birth;

	/**
	 * The commit for which this tracked finding was removed from the index, e.g. because it was fixed. This is null
	 * for alive findings.
	 */
	private CommitDescriptor death = null;
	

	/** Creates a tracked finding without a death commit. */
	public TrackedFinding(IndexFinding finding, String id, CommitDescriptor birthCommit, String findingIndexPartition) {
		// The finding data is copied by the super constructor. The death commit stays null, so a
		// finding built here is alive.
		super(finding);
		this.id = id;
		this.birth = birthCommit;
		this.findingIndexPartition = findingIndexPartition;
	}

	/** Creates a tracked finding with the given death commit (may be null for alive findings). */
	public TrackedFinding(IndexFinding finding, String id, CommitDescriptor birth, String findingIndexPartition,
			CommitDescriptor death) {
		// Death is set after delegating, so null here yields the same alive finding as the
		// four-argument constructor.
		this(finding, id, birth, findingIndexPartition);
		this.death = death;
	}

	/** Copy constructor. */
	protected TrackedFinding(TrackedFinding other) {
		super(other);
		this.id = other.id;
		this.birth = other.birth;
		this.death = other.death;
		this.findingIndexPartition = other.findingIndexPartition;
	}
	
	/** Returns the unique ID, e.g. "CQ_001_1-3". */
	public String getId() {
		return id;
	}

	/**
	 * Sets the unique ID, e.g. when finding tracking determined the ID that this finding keeps from an earlier
	 * commit. As equality and hash code depend on the ID only, the ID must not change while the finding is held in a
	 * hashed collection.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/** Adds the given location to the further (sibling) locations of this finding. */
	public void addSiblingLocation(ElementLocation location) {
		getSiblingLocations().add(location);
	}

	/** Returns a human-readable description of this finding that is prefixed by its ID (e.g. for logging). */
	public String toStringWithId() {
		return id + ": " + toString();
	}

	/** Returns the commit that the finding was found at for the first time. */
	public CommitDescriptor getBirthCommit() {
		return birth;
	}
	
	/** Return the partition identifier. */
	public String getFindingIndexPartition() {
		return findingIndexPartition;
	}

	/**
	 * Returns the commit for which this finding was removed from the index, or null if it is still alive.
	 */
	public CommitDescriptor getDeathCommit() {
		return death;
	}

	/**
	 * The specified commit is set as the death commit for this finding. Passing null makes the finding alive again.
	 */
	public void setDeathCommit(CommitDescriptor death) {
		this.death = death;
	}

	/** Checks whether this finding is still alive. */
	public boolean isAlive() {
		return death == null;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(TrackedFinding other) {
		// Orders by ID only, as plain lexicographic String order, which matches equals and
		// hashCode.
		return id.compareTo(other.id);
	}

	/**
	 * This gets the qualified group name, e.g.
	 * <code>Test Code Findings/Other Test Code Findings</code>.
	 * 
	 * This means, how the findings are actually grouped together.
	 */
	public String getQualifiedGroupName() {
		return getCategoryName() + "/" + getGroupName();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		// This also rejects null. Subclass instances with the same ID count as equal.
		if (!(obj instanceof TrackedFinding)) {
			return false;
		}

		TrackedFinding other = (TrackedFinding) obj;
		// Only the ID decides equality. Birth, death, partition and inherited finding data are
		// ignored, so changing the death commit never changes equality or the hash.
		return Objects.equals(id, other.id);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Must hash the same fields that equals compares, which is only the ID.
		return Objects.hash(id);
	}

	/** A comparator that compares file location as well as text region. */
	public static class TrackedFindingComparator implements Comparator<TrackedFinding> {

		/** {@inheritDoc} */
		@Override
		public int compare(TrackedFinding f1, TrackedFinding f2) {
			String p1 = f1.getLocation().getUniformPath();
			String p2 = f2.getLocation().getUniformPath();

			// The uniform path decides first. Text regions are only looked at within the same
			// path.
			int pathComparison = p1.compareTo(p2);
			if (pathComparison != 0) {
				return pathComparison;
			} else if (f1.getLocation() instanceof TextRegionLocation
					&& f2.getLocation() instanceof TextRegionLocation) {

				TextRegionLocation l1 = (TextRegionLocation) f1.getLocation();
				TextRegionLocation l2 = (TextRegionLocation) f2.getLocation();

				int startDiff = l1.getRawStartLine() - l2.getRawStartLine();

				if (startDiff == 0) {
					// With equal start lines the end line decides. Regions with equal start and
					// end lines compare as 0 even if their columns differ.
					return l1.getRawEndLine() - l2.getRawEndLine();
				} else {
					return startDiff;
				}
			} else if (f1.getLocation() instanceof TextRegionLocation) {
				// On the same path, text region locations sort before all other location kinds.
				return -1;
			} else if (f2.getLocation() instanceof TextRegionLocation) {
				return 1;
			} else {
				// Two non-region locations on the same path are not distinguished.
				return 0;
			}
		}
	}

	/** Comparator that orders by category (e.g. Java Findings), then group (e.g. IT or JEE) */
	public static class TrackedFindingCategoryAndGroupComparator extends TrackedFindingComparator {
		/** {@inheritDoc} */
		@Override
		public int compare(TrackedFinding f1, TrackedFinding f2) {
			int categoryComparison = f1.getCategoryName().compareTo(f2.getCategoryName());
			if (categoryComparison != 0) {
				return categoryComparison;
			}

			int groupComparison = f1.getGroupName().compareTo(f2.getGroupName());
			if (groupComparison != 0) {
				return groupComparison;
			}

			// Within one category and group, the order falls back to path and text region.
			return super.compare(f1, f2);
		}
	}

}
