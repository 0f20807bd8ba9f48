package org.solmerio.engine.commons.findings.util;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/** Utility methods for creating findings. */
public class FindingUtils {

	/**
	 * Creates a finding of the group at the location and adds it to the list of findings that the node stores under
	 * the key (creating the list if there is none).
	 */
	public static DetachedFinding createAndAttachFinding(FindingGroup group, String message, ITokenResource node,
			ElementLocation location, String key) {
		DetachedFinding finding = new DetachedFinding(group.getName(), group.getCategoryName(), message, location);
		@SuppressWarnings("unchecked")
		List<DetachedFinding> findings = (List<DetachedFinding>) node.getValue(key);
		if (findings == null) {
			findings = new ArrayList<>();
			node.setValue(key, findings);
		}
		findings.add(finding);
		return finding;
	}
}
