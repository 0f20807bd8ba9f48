/*
 * Serves the finding churn of one commit, parsed from the request target, after filling in each
 * churn finding's death commit from the tracked-finding state at the head of that commit's branch.
 * The process method checks read permission and loads the churn entry for the commit. It then
 * looks up every churn finding by ID in the head-of-branch index and copies any non-null death
 * commit onto the matching churn finding before serializing the churn list.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns a list of added finding IDs, their death commit and removed finding IDs.
 */
@ASolmeRioService(id = "finding-churn-list/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Provides the findings churn (i.e. the list of added and deleted findings) for a given timestamp.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingChurnList", description = "Returns the findings churn for the timestamp specified after the slash in the URL.")
public class FindingChurnListService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		FindingChurnListIndex index = openProjectIndex(FindingChurnListIndex.class, null);

		CommitDescriptor commit = parseCommit(query.getTarget());
		FindingChurnList churns = index.getEntry(commit);

		// Reads the branch head rather than the requested commit, so a finding that died in a
		// later commit still gets that later death commit.
		TrackedFindingsByIdIndex trackedFindingsIndex = openProjectIndex(TrackedFindingsByIdIndex.class,
				HistoryAccessOption.readHead(commit.getBranchName()));

		// With no churn entry for the commit this map is empty, so the loop below does nothing and
		// churns, still null, is passed on to serialization.
		Map<String, TrackedFinding> churnFindings = getAllFindings(churns);
		// The keys are copied into a list so position i here matches position i in the result of
		// getValues.
		List<String> findingIds = new ArrayList<>(churnFindings.keySet());
		List<TrackedFinding> findings = trackedFindingsIndex.getValues(findingIds);
		for (int i = 0; i < findingIds.size(); i++) {
			TrackedFinding trackedFinding = findings.get(i);
			// A finding that is missing from the tracked index is logged and skipped; the request
			// still succeeds.
			if (trackedFinding == null) {
				getLogger().error("Finding with ID " + findingIds.get(i) + " not found in TrackedFindingsByIdIndex");
			} else {
				CommitDescriptor deathCommit = trackedFinding.getDeathCommit();
				if (deathCommit != null) {
					// The death commit goes onto the churn-side finding from the map, not onto the
					// tracked finding, because churns is what gets serialized.
					churnFindings.get(trackedFinding.getId()).setDeathCommit(deathCommit);
				}
			}
		}

		return serializeObjectToHttp(churns, query);
	}

	private static Map<String, TrackedFinding> getAllFindings(FindingChurnList churns) {
		if (churns == null) {
			return new HashMap<>();
		}
		return churns.getAllFindings();
	}

}
