package com.melnevo.index.testgap;

import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** A {@link MethodInfo} together with the location of the method (uniform path and region). */
public class AssociatedMethodInfo extends MethodInfo {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the file of the method. */
	private final String uniformPath;

	/** The region of the method in its file. */
	private final OffsetBasedRegion associatedRegion;

	/** Constructor. */
	public AssociatedMethodInfo(MethodInfo methodInfo, String uniformPath, OffsetBasedRegion associatedRegion) {
		this(methodInfo, uniformPath, associatedRegion, methodInfo.getCrossAnnotationKeys());
	}

	/** Constructor with the given cross annotation keys. */
	private AssociatedMethodInfo(MethodInfo methodInfo, String uniformPath, OffsetBasedRegion associatedRegion,
			Set<String> crossAnnotationKeys) {
		super(methodInfo, crossAnnotationKeys);
		this.uniformPath = uniformPath;
		this.associatedRegion = associatedRegion;
	}

	/** Returns the uniform path of the file of the method. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the region of the method in its file. */
	public OffsetBasedRegion getAssociatedRegion() {
		return associatedRegion;
	}

	/** Returns the information on the method itself (name and changes). */
	public MethodInfo getMethodInfo() {
		return this;
	}

	/** Returns the location of the method. */
	public MethodLocation getLocation() {
		return new MethodLocation(uniformPath, associatedRegion);
	}

	/** Returns a copy of this method info that has the given cross annotation keys instead of its own. */
	public AssociatedMethodInfo cloneWithCrossAnnotationKeys(Set<String> crossAnnotationKeys) {
		return new AssociatedMethodInfo(this, uniformPath, associatedRegion, crossAnnotationKeys);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof AssociatedMethodInfo)) {
			return false;
		}
		AssociatedMethodInfo info = (AssociatedMethodInfo) other;
		return getLocation().equals(info.getLocation()) && Objects.equals(getMethodName(), info.getMethodName())
				&& getLastChangedTimestamp() == info.getLastChangedTimestamp()
				&& Objects.equals(getLastInfoUpdateCommit(), info.getLastInfoUpdateCommit());
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(getLocation(), getMethodName(), getLastChangedTimestamp());
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getLocation() + " " + super.toString();
	}
}
