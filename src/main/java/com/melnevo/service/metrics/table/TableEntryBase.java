package com.melnevo.service.metrics.table;

import java.util.List;

import org.solmerio.engine.index.resource.utils.EResourceType;

/**
 * Base class for a row of a table of values per path: the path (relative to the root of the table), its resource
 * type and one value per column.
 * 
 * @param <T>
 *            the type of the values.
 */
public abstract class TableEntryBase<T> {

	/** The path of the row, relative to the root path of the table. */
	private final String relativePath;

	/** The values of the row, one per column. */
	private final List<T> values;

	/** The resource type of the path. */
	private final EResourceType resourceType;

	/** Constructor. */
	protected TableEntryBase(String relativePath, List<T> values, EResourceType resourceType) {
		this.relativePath = relativePath;
		this.values = values;
		this.resourceType = resourceType;
	}

	/** @see #relativePath */
	public String getRelativePath() {
		return relativePath;
	}

	/** @see #values */
	public List<T> getValues() {
		return values;
	}

	/** @see #resourceType */
	public EResourceType getResourceType() {
		return resourceType;
	}
}
