package org.solmerio.engine.commons.findings;

/** A group of findings within a {@link FindingCategory}. */
public class FindingGroup {

	/** The name of the group. */
	private final String name;

	/** The name of the category the group belongs to. */
	private final String categoryName;

	/** Constructor. */
	public FindingGroup(String name, String categoryName) {
		this.name = name;
		this.categoryName = categoryName;
	}

	/** Returns the name of the group. */
	public String getName() {
		return name;
	}

	/** Returns the name of the category the group belongs to. */
	public String getCategoryName() {
		return categoryName;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return categoryName + "/" + name;
	}
}
