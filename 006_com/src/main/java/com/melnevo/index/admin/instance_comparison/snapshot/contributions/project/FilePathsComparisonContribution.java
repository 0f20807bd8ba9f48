package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import java.util.Map;

/**
 * Contains file paths of a single project.
 */
public class FilePathsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Mapping from uniform path to a hash of its content.
	 */
	private final Map<String, String> contentHashByFilePath;

	/** Constructor */
	public FilePathsComparisonContribution(String contributor, String project,
			Map<String, String> contentHashByFilePath) {
		super(contributor, project);
		// The map is kept as passed in, not copied, so later changes by the caller show up in the
		// values.
		this.contentHashByFilePath = contentHashByFilePath;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, String> getValues() {
		// Keys are uniform paths and values are content hashes, so the comparison catches both
		// missing files and changed content.
		return contentHashByFilePath;
	}
}
