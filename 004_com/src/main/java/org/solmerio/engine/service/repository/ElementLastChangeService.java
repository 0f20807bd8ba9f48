package org.solmerio.engine.service.repository;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provides information about the last change that changed a certain file or
 * folder.
 */
@ASolmeRioService(id = "repository-log-last-change", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the entry for the last change containing the given file (or null).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "RepositoryLogEntry", description = "The value after the slash is interpreted as a uniform path.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "If this is provided, the latest log entry at the given time or earlier is returned. Otherwise, the latest available log entry is returned."),
		@ASolmeRioServiceParameterDoc(name = "excludeExternalUploads", description = "Whether external uploads (e.g. test coverage uploads) should be ignored for the last change date. Default is false", required = false) })
public class ElementLastChangeService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		getPermissions().checkReadCurrentProject();
		query.checkMethod(EHttpMethod.GET);

		CommitDescriptor endCommit = parseCommit(query.getStringParameter("t"));
		// According to the parameter documentation, a missing parameter counts as false.
		boolean excludeExternalUploads = query.getBooleanParameter("excludeExternalUploads");
		return serializeObjectToHttp(findLastChangeForElement(query.getTarget(), endCommit, excludeExternalUploads),
				query);
	}

	/**
	 * Utility method: Return newest log result for the given element.
	 *
	 * @param excludeExternalUploads
	 *            If set to true, external uploads are filtered out.
	 */
	RepositoryLogEntry findLastChangeForElement(String uniformPath, CommitDescriptor endCommit,
			boolean excludeExternalUploads) throws StorageException {

		// Determine the version of the element that is newest at the given
		// time.
		ElementHistoryIndex elementHistoryIndex = openProjectIndex(ElementHistoryIndex.class,
				HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp()));
		// This is the element's newest history entry as of endCommit's branch and timestamp. A
		// null result means the path had no version at that point.
		ElementHistoryEntry lastEntry = elementHistoryIndex.getValue(uniformPath);

		if (lastEntry == null) {
			return null;
		}

		// Obtain the repository log entry for this element version.
		RepositoryLogIndex repoLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		// The log entry is looked up by the commit of that element version.
		RepositoryLogEntry result = repoLogIndex.getEntry(lastEntry.getCommit());

		if (result == null) {
			// A commit without a log entry yields null here without being logged, unlike in the
			// fallback search.
			return null;
		}

		// If the last commit in which the file was changed was part of an
		// external upload (e.g. a code coverage upload) and the caller said to
		// exclude these uploads from the calculation, we search for the first
		// commit in the past that was part of a normal code commit.
		if (excludeExternalUploads && result.getRepositoryIdentifier()
				.equals("external analysis")) {
			// This branch is taken only when the newest change has the exact, case-sensitive
			// repository identifier "external analysis".
			return findCodeCommitInRawStore(uniformPath, endCommit, repoLogIndex);
		}

		return result;
	}

	/**
	 * Looks up the project's raw store for an element's commit history and returns
	 * the latest change that is part of a code commit (i.e. not part of an external
	 * upload). If no non-external commit was found, null is returned.
	 */
	private RepositoryLogEntry findCodeCommitInRawStore(String uniformPath, CommitDescriptor endCommit,
			RepositoryLogIndex repoLogIndex) throws StorageException {

		// to properly handle precommit branches, the HistoryIndex and the RepositoryLogIndex have to be queried
		// we cannot load the entries in the project scope that is restored to the given timestamp, since the
		// repository log index is persistent and not history aware

		IStore rawElementHistoryStore = openStoreInProject("elementhistory", ElementHistoryIndex.class);
		// The raw store and the schema entry are both looked up under "elementhistory", so the two
		// names must stay in sync.
		SchemaEntry schemaEntry = getProjectStorageSystem().getSchema().getEntry("elementhistory");
		List<ElementHistoryEntry> elementHistoryList = HistoryUtils.getEntryHistory(uniformPath, endCommit, 0L,
				openCommitDescriptorIndex(), rawElementHistoryStore, schemaEntry);

		// only use entries on certain branch to avoid invalid last change on current branch due to precommits
		List<CommitDescriptor> commits = elementHistoryList.stream().map(entry -> entry.getCommit())
				.collect(Collectors.toList());
		// Entries from other branches, such as precommit branches, are dropped, so they cannot
		// become the last change of the queried branch.
		commits = CollectionUtils.filter(commits, commit -> commit.getBranchName().equals(endCommit.getBranchName()));

		// logEntries.get(i) belongs to commits.get(i), and any of these entries may be null.
		List<RepositoryLogEntry> logEntries = repoLogIndex.getEntries(commits);

		// The first non-external entry is returned. This relies on the history list being ordered
		// newest first; another order would return an older change.
		for (int i = 0; i < commits.size(); i++) {
			if (logEntries.get(i) == null) {
				// A missing log entry is logged and skipped rather than ending the search.
				getLogger().error("No repository log entry found for commit " + commits.get(i));
			} else if (!"external analysis".equals(logEntries.get(i).getRepositoryIdentifier())) {
				return logEntries.get(i);
			}
		}
		// This is reached when no entry is left on the branch, or when every remaining entry is
		// external or has no log entry.
		return null;
	}

}
