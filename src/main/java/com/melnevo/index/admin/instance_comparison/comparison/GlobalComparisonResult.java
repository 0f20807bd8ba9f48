package com.melnevo.index.admin.instance_comparison.comparison;

import java.util.List;

/**
 * The result of comparing a global (not project-specific) contribution of two instances.
 */
public class GlobalComparisonResult extends InstanceComparisonResultBase {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public GlobalComparisonResult(String contributor, List<InstanceComparisonDiffEntry> onlyLocal,
			List<InstanceComparisonDiffEntry> onlyRemote, List<InstanceComparisonDiffEntry> differences) {
		super(contributor, onlyLocal, onlyRemote, differences);
	}
}
