package com.melnevo.index.repository.git.gerrit.data;

/**
 * Subset of a Gerrit project description. See
 * <a href="https://gerrit-review.googlesource.com/Documentation/rest-api-projects.html#project-info">ProjectInfo</a>.
 */
public class ProjectInfo {

	/** The URL-encoded project name. */
	public String id;

	/** The name of the project. */
	public String name;

	/** The description of the project. */
	public String description;
}
