/*
 * Runs pre-commit analysis on one branch per user, whose name is derived from the current
 * username. A PUT resolves the target path to an actual parent commit, then parses and
 * limit-checks the JSON upload. It then rolls back the staging store, schedules a rollback of the
 * branch, sorts the uploaded paths into new, changed or deleted against the parent's stored
 * content, stores that in the staging index, and schedules the change retriever. A GET returns the
 * finding delta only when the branch is in live analysis and its state timestamp matches the
 * staged commit; otherwise it serializes null. The PUT returns once jobs are scheduled, so clients
 * poll with GET.
 */
package com.melnevo.service.precommit;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.PayloadTooLargeException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that takes a parent commit as target path for performing pre-commit
 * analysis.
 * <p>
 * Initially, the service can be used with a {@link HttpQuery} with method
 * {@link EHttpMethod#PUT}. A {@link PreCommitUploadData} object is expected on
 * the body of the request. Once it is received, the pre-commit analysis is
 * scheduled and the name of the pre-commit branch is returned.
 * <p>
 * Afterwards, further requests can be issued with method
 * {@link EHttpMethod#GET}. Once the analysis is complete, the HTTP result will
 * contain a fully serialized result {@link FindingDelta}. Until the pre-commit
 * analysis finishes, the result is <code>null</code>.
 * <p>
 * On upload, the server stores the data in the
 * {@link PreCommitUploadStagingIndex} and schedules the
 * {@link PreCommitUploadChangeRetriever} trigger via the
 * {@link SchedulerCommunicator}.
 */
@ASolmeRioService(id = "pre-commit", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service that takes a parent commit as target path for performing pre-commit analysis.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "Name of the branch", description = "Uploads new change data and analyzes them on a user specific branch."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingDelta", description = "Returns a added/removed findings if the analysis is finished, otherwise returns <code>null</code>.") })
public class PreCommitService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Any method other than GET or PUT is rejected here, so the else branch below only ever
		// handles GET.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.PUT);
		// The name is computed from the username alone, so a user's PUT and later GET requests
		// address the same branch without the client passing it back.
		String precommitBranchName = PreCommitUtils.createPrecommitBranchName(getUser().getUsername());
		if (query.getMethod() == EHttpMethod.PUT) {
			// The parent is resolved before the body is parsed, so an unknown parent commit fails
			// as a bad request even when the upload itself is valid.
			ParentedCommitDescriptor parentCommit = getParentCommit(query);
			return putPreCommitData(query, parentCommit, precommitBranchName);
		} else {
			return getPreCommitResult(query, precommitBranchName);
		}
	}

	private HttpResult getPreCommitResult(HttpQuery query, String precommitBranchName) throws StorageException {
		// Stays null while the analysis is not finished, so an early GET serializes null rather
		// than an empty delta.
		FindingDelta delta = null;
		Optional<? extends CommitDescriptor> commit = getPreCommitIfAnalyzed(precommitBranchName);
		if (commit.isPresent()) {
			FindingChurnListIndex churnListIndex = openProjectIndex(FindingChurnListIndex.class, null);
			FindingChurnList churn = churnListIndex.getEntry(commit.get());
			// A missing churn entry is turned into an empty delta, which tells the client that
			// analysis finished with no findings, unlike the null returned before completion.
			delta = convertToDelta(churn);
		}

		return serializeObjectToHttp(delta, query);
	}

	private Optional<? extends CommitDescriptor> getPreCommitIfAnalyzed(String precommitBranchName)
			throws StorageException {
		BranchAnalysisStateIndex analysisStateIndex = openProjectIndex(BranchAnalysisStateIndex.class, null);
		AnalysisState analysisState = analysisStateIndex.getAnalysisState(precommitBranchName);
		// Only the live-analysis state counts as finished; a missing state or any other state
		// yields an empty result.
		if (analysisState != null && analysisState.getState() == EAnalysisState.LIVE_ANALYSIS) {
			// Reads the head of the pre-commit branch, where the most recent upload was staged.
			PreCommitUploadStagingIndex stagingIndex = openProjectIndex(PreCommitUploadStagingIndex.class,
					HistoryAccessOption.readHead(precommitBranchName));
			PreCommitUploadCommit preCommit = stagingIndex.getCommitInfo();
			// If no upload is staged, or the analysis state's timestamp differs from the staged
			// commit's, the analyzed state does not belong to the current upload, so no result is
			// reported yet.
			if (preCommit == null || preCommit.getCommit().getTimestamp() != analysisState.getTimestamp()) {
				return Optional.empty();
			}
			return Optional.of(preCommit.getCommit());
		}
		return Optional.empty();
	}

	private static FindingDelta convertToDelta(FindingChurnList findingChurn) {
		if (findingChurn == null) {
			// Three empty lists stand for added findings, findings in changed code and removed
			// findings, in the same order as the non-empty case below.
			return new FindingDelta(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
		}
		return new FindingDelta(findingChurn.getAddedFindings(), findingChurn.getFindingsInChangedCode(),
				findingChurn.getRemovedFindings());
	}

	private HttpResult putPreCommitData(HttpQuery query, ParentedCommitDescriptor parentCommit,
			String precommitBranchName) throws StorageException, ServiceException {
		PreCommitUploadData uploadData = parseUploadData(query);
		// Limits are checked per user and project before anything is rolled back or stored, so a
		// rejected upload leaves the previous pre-commit data in place.
		List<String> limitViolations = PreCommitLimitsChecker.getLimitViolations(getUser().getUsername(),
				getServiceInfo().getProjectId(), uploadData, getServiceInfo().getGlobalStorageSystem());
		if (!limitViolations.isEmpty()) {
			// The violations are joined with line separators and each line gets a "* " prefix, so
			// two violations become two bulleted lines in the exception message.
			String violations = StringUtils.prefixLines(
					StringUtils.concat(limitViolations, StringUtils.LINE_SEPARATOR), "* ", true);
			throw new PayloadTooLargeException(violations);
		}

		prepareDataAndScheduleAnalysis(parentCommit, uploadData);

		// Only the branch name comes back at this point; the analysis has merely been scheduled
		// and its result must be fetched with GET.
		return createTextResult(precommitBranchName);
	}

	/**
	 * Removes old precommit data, stores the upload in the
	 * {@link PreCommitUploadStagingIndex} and schedules the
	 * {@link PreCommitUploadChangeRetriever} trigger.
	 */
	private void prepareDataAndScheduleAnalysis(ParentedCommitDescriptor parentCommit, PreCommitUploadData uploadData)
			throws StorageException {
		// The rollback must run before the staging write below; otherwise it would discard the new
		// upload.
		performRollback();

		PairList<String, String> newFiles = new PairList<>();
		PairList<String, String> changedFiles = new PairList<>();
		List<String> deletedFiles = new ArrayList<>();
		// Paths whose languages do not overlap the languages supported by the project's analysis
		// profile are skipped while classifying changes.
		Set<ELanguage> supportedLanguages = getSupportedLanguages();
		determineChangedFiles(uploadData, parentCommit, supportedLanguages, newFiles, changedFiles, deletedFiles);

		PreCommitUploadCommit uploadCommit = new PreCommitUploadCommit(getUser().getUsername(), parentCommit, newFiles,
				changedFiles, deletedFiles);
		// The staging index is written on the upload commit's branch at the upload's timestamp,
		// and a later GET reads this commit info from that branch's head.
		PreCommitUploadStagingIndex stagingIndex = openProjectIndex(PreCommitUploadStagingIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(uploadCommit.getCommit().getBranchName(),
						uploadCommit.getTimestamp()));
		stagingIndex.setCommitInfo(uploadCommit);

		// Scheduled last, after the staging data is written, so the retriever finds the new upload
		// when it runs.
		schedulePreCommitUploadChangeRetriever();
	}

	/**
	 * Removes old pre-commit data by rolling back the staging store and
	 * scheduling a rollback of the pre-commit branch.
	 */
	private void performRollback() throws StorageException {
		Map<String, Long> timestampByBranch = new HashMap<>();
		String preCommitBranch = PreCommitUtils.createPrecommitBranchName(getUser().getUsername());
		// Mapping the user's branch to timestamp 1 rolls the staging store back to that point,
		// which drops whatever earlier uploads staged there.
		timestampByBranch.put(preCommitBranch, 1L);

		IStore rawStore = openStoreInProject("pre-commit-staging", PreCommitUploadStagingIndex.class);
		BranchedStoreUtils.performRollback(rawStore, timestampByBranch);

		// The branch itself is not rolled back here; a job is scheduled for that, based on a
		// commit at timestamp 1.
		scheduleRollback(new CommitDescriptor(preCommitBranch, 1), preCommitBranch);
	}

	private void scheduleRollback(CommitDescriptor parentCommit, String branchName) throws StorageException {
		// The rollback job's commit is one step after the parent, so parent timestamp 1 gives a
		// job commit at timestamp 2.
		CommitDescriptor rollbackCommit = new CommitDescriptor(branchName, parentCommit.getTimestamp() + 1);
		JobDescriptor rollbackJob = new JobDescriptor(getServiceInfo().getProjectId(), RollbackTrigger.class,
				rollbackCommit, "Scheduled due to precommit upload.");
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getStorageLayer(), rollbackJob);
	}

	/**
	 * Compare the supplied content for each uniform path with the content of
	 * the files at the parent commit in the active project. Based on this, we
	 * store new/changed/deleted paths in the given containers.
	 */
	private void determineChangedFiles(PreCommitUploadData uploadData, ParentedCommitDescriptor realParent,
			Set<ELanguage> supportedLanguages, PairList<String, String> newFiles,
			PairList<String, String> changedFiles, List<String> deletedFiles) throws StorageException {
		// Content is read at the resolved parent's exact timestamp rather than a branch head, so
		// the comparison is against the parent's state.
		BasicTokenElementIndex contentIndex = openProjectIndex(BasicTokenElementIndex.class,
				HistoryAccessOption.readTimestamp(realParent.getBranchName(), realParent.getTimestamp()));
		// Deleted and uploaded paths are looked up together in one batch; the union removes
		// duplicates before the lookup.
		List<String> allPaths = new ArrayList<>(
				CollectionUtils.unionSet(uploadData.getDeletedUniformPaths(), uploadData.getUniformPathToContentMap()
						.keySet()));
		// Paths are zipped with the returned values by position, which relies on the values coming
		// back in allPaths order; a path with no stored content reads back as null in the checks
		// below.
		Map<String, BasicTokenElementInfo> existingFiles = PairList.zip(allPaths, contentIndex.getValues(allPaths))
				.toMap();

		for (String deletedPath : uploadData.getDeletedUniformPaths()) {
			// A deleted path is recorded only if one of its languages is supported and it had
			// content at the parent; deleting an unknown file is ignored.
			if (CollectionUtils.intersectionSet(supportedLanguages, ELanguage.getAllLanguagesForPath(deletedPath))
					.isEmpty()) {
				continue;
			}
			if (existingFiles.get(deletedPath) != null) {
				deletedFiles.add(deletedPath);
			}
		}

		for (Map.Entry<String, String> entry : uploadData.getUniformPathToContentMap().entrySet()) {
			String path = entry.getKey();
			// normalize the line separators used within each user provided
			// content
			String content = StringUtils.normalizeLineSeparatorsPlatformIndependent(entry.getValue());

			if (CollectionUtils.intersectionSet(supportedLanguages, ELanguage.getAllLanguagesForPath(path)).isEmpty()) {
				continue;
			}

			BasicTokenElementInfo existingContent = existingFiles.get(path);
			// No stored content at the parent makes the file new. Text identical to the stored
			// text after normalization is neither new nor changed and is dropped.
			if (existingContent == null) {
				newFiles.add(path, content);
			} else if (!content.equals(existingContent.getText())) {
				changedFiles.add(path, content);
			}
		}
	}

	private Set<ELanguage> getSupportedLanguages() throws StorageException {
		// Supported languages are taken from the project's analysis profile through the meta
		// index.
		return AnalysisProfileUtils.getSupportedLanguages(openProjectIndex(MetaIndex.class, null));
	}

	private ParentedCommitDescriptor getParentCommit(HttpQuery query) throws StorageException, BadRequestException {
		CommitDescriptorIndex commitDescriptorIndex = openProjectIndex(CommitDescriptorIndex.class,
				null);

		// The request's target path names the parent commit; it is parsed and resolved against the
		// commit index.
		CommitDescriptor uploadedParent = UnresolvedCommitDescriptorUtils.parseAndResolveCommit(query.getTarget(),
				() -> commitDescriptorIndex);

		// Maps the uploaded parent to the first actual commit at or before it; if there is none,
		// the request fails as a bad request that names the uploaded parent.
		Optional<CommitDescriptor> actualParent = commitDescriptorIndex
				.getFirstActualCommitBeforeOrAt(uploadedParent, 0);

		return commitDescriptorIndex.getCommit(actualParent
				.orElseThrow(() -> new BadRequestException("Could not find commit in Melnevo for given parent : "
						+ uploadedParent)));
	}

	/** Schedules the {@link PreCommitUploadChangeRetriever} trigger. */
	private void schedulePreCommitUploadChangeRetriever() throws StorageException {
		// The trigger is identified by the retriever's simple class name and is started for this
		// project through the storage layer.
		SchedulerCommunicator.scheduleExternallyStartedTrigger(getServiceInfo().getStorageLayer(), getServiceInfo()
				.getProjectId(), PreCommitUploadChangeRetriever.class.getSimpleName());
	}

	/** Parse the pre-commit upload data from the request. */
	private static PreCommitUploadData parseUploadData(HttpQuery query) throws BadRequestException {
		try {
			String content = query.getContent();
			// Empty content is rejected before JSON parsing, with a message naming the expected
			// type.
			if (StringUtils.isEmpty(content)) {
				throw new BadRequestException("Request content is empty. Must provide data of type "
						+ PreCommitUploadData.class.getSimpleName());
			}

			PreCommitUploadData uploadData = JsonUtils.deserializeFromJsonWithNullCheck(content,
					PreCommitUploadData.class);
			// Data that parses but fails its own validity check is reported as incomplete rather
			// than unparseable.
			if (!uploadData.isValid()) {
				throw new BadRequestException("Upload could not successfully be validated. Are all fields of "
						+ PreCommitUploadData.class.getSimpleName() + " set?");
			}
			return uploadData;
		} catch (SolmeRioException e) {
			// Parse failures from the JSON utilities are rethrown as a bad request, keeping the
			// original exception as the cause.
			throw new BadRequestException("Could not parse request content. Must be of type "
					+ PreCommitUploadData.class.getSimpleName(), e);
		}
	}
}
