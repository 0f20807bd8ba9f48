package com.melnevo.index.testgap.index;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.service.testgap.index.CrossAnnotator;

/**
 * Retrieves the test gap data of the methods changed in the context of a single issue (by default the methods changed
 * in commits not linked to any issue, which are recorded under the issue ID {@value #NO_ISSUE_ID}). The last change
 * of a method is the last change in the context of the issue.
 */
public class SingleIssueDataRetriever extends TgaDataRetrieverBase {

	/** The issue ID under which changes of commits without linked issue are recorded. */
	private static final String NO_ISSUE_ID = "[no-issue]";

	/** The issue ID. */
	private final String issueId;

	/** The timestamp of the last change for the issue of each selected method, filled by {@link #selectMethods()}. */
	private final Map<MethodLocation, Long> issueChangeTimestamps = new HashMap<>();

	/** Constructor for the methods changed in commits not linked to any issue. */
	public SingleIssueDataRetriever(List<String> partitions, TgaDataRetrieverIndexes indexes,
			CrossAnnotator crossAnnotator) {
		this(NO_ISSUE_ID, partitions, indexes, crossAnnotator);
	}

	/** Constructor for the methods changed in the context of the given issue. */
	public SingleIssueDataRetriever(String issueId, List<String> partitions, TgaDataRetrieverIndexes indexes,
			CrossAnnotator crossAnnotator) {
		super(partitions, indexes, crossAnnotator);
		this.issueId = issueId;
	}

	/** {@inheritDoc} */
	@Override
	protected List<AssociatedMethodInfo> selectMethods() throws StorageException {
		List<AssociatedMethodInfo> allMethods = indexes.getMethodInfoIndex().getMethodInfosForPathPrefix("");
		List<MethodLocation> locations = new ArrayList<>();
		for (AssociatedMethodInfo method : allMethods) {
			locations.add(method.getLocation());
		}
		List<Map<String, Long>> mappings = indexes.getMethodIssueIndex().getMappingsForLocations(locations);

		issueChangeTimestamps.clear();
		List<AssociatedMethodInfo> result = new ArrayList<>();
		for (int i = 0; i < allMethods.size(); i++) {
			Long timestamp = mappings.get(i).get(issueId);
			if (timestamp != null) {
				issueChangeTimestamps.put(locations.get(i), timestamp);
				result.add(allMethods.get(i));
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected long getLastChangeTimestamp(AssociatedMethodInfo method) {
		return issueChangeTimestamps.getOrDefault(method.getLocation(), method.getLastChangedTimestamp());
	}
}
