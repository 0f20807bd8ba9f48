package com.melnevo.service.metrics.table;

import org.solmerio.engine.index.resource.utils.EResourceType;

/**
 * A path listed in the metric table: a path relative to the root path of the table, together with its resource
 * type.
 */
public class SinglePathDescriptor {

	/** The root path of the table. */
	private final String rootPath;

	/** The path relative to the root path (empty for the root itself). */
	private final String relativePath;

	/** The resource type of the path. */
	private final EResourceType resourceType;

	/** Whether the content of the path is excluded from the analysis. */
	private boolean isContentExcluded = false;

	/** Constructor. */
	public SinglePathDescriptor(String rootPath, String relativePath, EResourceType resourceType) {
		this.rootPath = rootPath;
		this.relativePath = relativePath;
		this.resourceType = resourceType;
	}

	/** @see #relativePath */
	public String getRelativePath() {
		return relativePath;
	}

	/** @see #resourceType */
	public EResourceType getResourceType() {
		return resourceType;
	}

	/** @see #isContentExcluded */
	public void setIsContentExcluded(boolean isContentExcluded) {
		this.isContentExcluded = isContentExcluded;
	}

	/** Returns the full uniform path (root path and relative path joined by a slash). */
	public String getUniformPath() {
		if (rootPath == null || rootPath.isEmpty()) {
			return relativePath;
		}
		if (relativePath == null || relativePath.isEmpty()) {
			return rootPath;
		}
		if (rootPath.endsWith("/")) {
			return rootPath + relativePath;
		}
		return rootPath + "/" + relativePath;
	}
}
