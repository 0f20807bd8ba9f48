package org.solmerio.engine.commons.node;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/** Utility methods for the values stored on the nodes of a tree of token elements. */
public class NodeUtils {

	/** The key under which the root stores its finding report. */
	private static final String FINDING_REPORT_KEY = "findings";

	/**
	 * Returns the list stored under the key, or <code>null</code> if there is none.
	 *
	 * @throws IllegalStateException
	 *             if the value is no list or holds an entry of another type.
	 */
	public static <T> List<T> getTypedList(ITokenResource node, String key, Class<T> type) {
		Object value = node.getValue(key);
		if (value == null) {
			return null;
		}
		if (!(value instanceof List)) {
			throw new IllegalStateException("Value " + key + " is no list but " + value.getClass().getName());
		}
		List<T> result = new ArrayList<>();
		for (Object entry : (List<?>) value) {
			if (!type.isInstance(entry)) {
				throw new IllegalStateException("Value " + key + " holds an entry that is no " + type.getName());
			}
			result.add(type.cast(entry));
		}
		return result;
	}

	/** Returns the root of the tree the node belongs to. */
	public static ITokenResource getRootNode(ITokenResource node) {
		while (node.getParent() != null) {
			node = node.getParent();
		}
		return node;
	}

	/** Returns the finding report stored on the node, creating and storing it if there is none. */
	public static FindingReport getFindingReport(ITokenResource node) {
		FindingReport report = (FindingReport) node.getValue(FINDING_REPORT_KEY);
		if (report == null) {
			report = new FindingReport();
			node.setValue(FINDING_REPORT_KEY, report);
		}
		return report;
	}
}
