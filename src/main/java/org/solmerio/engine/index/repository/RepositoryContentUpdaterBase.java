package org.solmerio.engine.index.repository;

import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.DependencyAnalysisFactory;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.resource.ReportContentIndex.ReportContent;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Base class of processors that update the stored contents of a repository: they open a connection (built by the
 * subclass) and bring the content store (keyed by path, holding each file as a {@link TokenElementInfo} of the
 * language of its extension) to the revision of the job's commit, scheduled in the commit tree by the change
 * retriever: the included files that the commit changed are stored again, the deleted ones removed. The commit's node
 * is then marked as analyzed (or as empty, if no included file changed). Returns the number of files stored and
 * removed, or the rollback requested if the commit is not scheduled. The stored and removed files go into the log of
 * the commit's files and the element history, the methods of the stored files in the method info index, their types
 * in the type index and the files as plain basic token elements in the basic content.
 */
public abstract class RepositoryContentUpdaterBase extends SolmeRioProcessorBase implements ICancelable {

	/** Whether the connector only serves hidden elements (elements not shown as regular code). */
	@ASolmeRioFieldParameter(parameter = "hidden-element-connector", attribute = "value", optional = true, description = "Whether the connector only serves hidden elements.")
	public boolean hiddenElementConnector = false;

	/** The index holding the commit tree of the repository, whose node of the commit is marked when looked at. */
	@ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "rw-index", description = "The commit tree index.")
	public CommitTreeIndex commitTreeIndex;

	/** The change of the commit tree (the change retriever's next commit), which starts the update. */
	@ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "delta", optional = true, description = "The change of the commit tree.")
	public KeyDelta commitTreeDelta = KeyDelta.EMPTY;

	/** The commit the job runs for (the change retriever's next commit), scheduled in the commit tree. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", optional = true, description = "The commit the job runs for.")
	public CommitDescriptor commit;

	/** The file contents, keyed by path. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "rw-index", description = "The index of the file contents.")
	public TokenElementIndex contentIndex;

	/** The log of the files that each commit stored or removed. */
	@ASolmeRioFieldParameter(parameter = "repository-log-files", attribute = "rw-index", description = "The repository log file index.")
	public RepositoryLogFileIndex logFileIndex;

	/** The last change of each file (branched). */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "rw-index", description = "The element history index.")
	public ElementHistoryIndex historyIndex;
	/** The lookup of the stored files' paths by suffix (resolving the paths of reports, completing searches). */
	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "rw-index", description = "The path lookup.")
	public PathLookupIndex pathLookupIndex;

	/** The terms of the stored files' texts and paths, found by the code search. */
	@ASolmeRioFieldParameter(parameter = "inverted-code-search", attribute = "rw-index", description = "The search terms.")
	public InvertedCodeSearchIndex codeSearchIndex;

	/** The bytes of the stored files (e.g. of Simulink models). */
	@ASolmeRioFieldParameter(parameter = "binary-content", attribute = "rw-index", description = "The binary content.")
	public BinaryElementIndex binaryContentIndex;

	/** The contents of the stored files that the report mapping names as reports. */
	@ASolmeRioFieldParameter(parameter = "report-content", attribute = "rw-index", description = "The report content.")
	public ReportContentIndex reportContentIndex;

	/** The methods of the stored files (branched), read by the test gap analysis. */
	@ASolmeRioFieldParameter(parameter = MethodInfoIndex.INDEX_NAME, attribute = "rw-index", description = "The method info index.")
	public MethodInfoIndex methodInfoIndex;

	/** The changed lines of the files (branched), read by the findings tracker. */
	@ASolmeRioFieldParameter(parameter = CodeChangeIndex.INDEX_NAME, attribute = "rw-index", description = "The changed lines of the files.")
	public CodeChangeIndex codeChangeIndex;

	/** The types that the stored files define (branched), whose change starts the dependency analysis. */
	@ASolmeRioFieldParameter(parameter = TypeIndex.INDEX_NAME, attribute = "rw-index", description = "The type index.")
	public TypeIndex typeIndex;

	/** The stored files as plain basic token elements (branched), read by the pre-commit analysis and ABAP steps. */
	@ASolmeRioFieldParameter(parameter = BasicTokenElementIndex.INDEX_NAME, attribute = "rw-index", description = "The basic content.")
	public BasicTokenElementIndex basicContentIndex;

	/** The report format (second) of the files matching an Ant pattern (first): the connector's report mapping. */
	@ASolmeRioFieldParameter(parameter = "report-mapping", attribute = "pattern", optional = true, description = "The report mapping.")
	public PairList<String, String> reportMapping = new PairList<>();

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		if (commit == null) {
			getLogger().info("No commit scheduled; contents not updated");
			return 0;
		}
		CommitTree tree = commitTreeIndex.loadTree();
		try {
			CommitTreeNode node = tree.findScheduledNodeByAdjustedCommitDescriptor(commit, getLogger());
			IRepositoryConnection connection = createRepositoryConnection();
			try {
				int count = updateContents(connection, node);
				node.setState(count == 0 ? ECommitTreeNodeState.EMPTY : ECommitTreeNodeState.ANALYZED);
				commitTreeIndex.storeTree(tree);
				return count;
			} finally {
				connection.close();
			}
		} catch (RepositoryNeedsRollbackException e) {
			return e.toRollbackRequest();
		} catch (RepositoryException e) {
			throw new SolmeRioException("Updating the repository contents failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Stores the contents of the included files that the node's commit added or changed compared to its first parent
	 * (all included files if the commit starts its branch) and removes the deleted ones; returns the number of files
	 * stored and removed.
	 */
	private int updateContents(IRepositoryConnection connection, CommitTreeNode node)
			throws RepositoryException, SolmeRioException {
		CommitTreeRevision revision = node.getRevision();
		List<String> paths = new ArrayList<>();
		List<String> deleted = Collections.synchronizedList(new ArrayList<>());
		List<CommitTreeNode> parents = node.getParents();
		if (parents.isEmpty() || !parents.get(0).getBranchName().equals(revision.getBranchName())) {
			paths.addAll(connection.crawl(revision));
			paths.removeIf(path -> !connection.isIncluded(path));
			Set<String> current = new HashSet<>(paths);
			for (String key : contentIndex.getAllKeys()) {
				if (!current.contains(key)) {
					deleted.add(key);
				}
			}
		} else {
			connection.getChangeSet(revision, parents.get(0).getRevision()).getChanges().forEach((path, type) -> {
				if (connection.isIncluded(path)) {
					(type == ERepositoryChangeType.DELETE ? deleted : paths).add(path);
				}
			});
		}
		Collections.sort(paths);
		List<byte[]> contents = connection.getContent(paths, revision);
		List<TokenElementInfo> former = contentIndex.getValues(CollectionUtils.unionList(paths, deleted));
		updateStores(paths, contents, deleted, former);
		List<TokenElementInfo> current = new ArrayList<>();
		for (int i = 0; i < paths.size(); i++) {
			String path = paths.get(i);
			current.add(TokenElementInfo.createWithLocalPreprocessing(path, ELanguage.fromPath(path),
					new String(contents.get(i), StandardCharsets.UTF_8)));
			contentIndex.setValue(path, current.get(i));
		}
		contentIndex.removeValues(deleted);
		storeTypesAndBasicContent(current, deleted);
		updateMethodInfos(node, paths, former, current, deleted);
		updateCodeChanges(paths, former, current, deleted);
		storeHistory(node, paths, deleted);
		getLogger().info("Updated " + paths.size() + " files to revision " + revision + ", removed " + deleted.size());
		return paths.size() + deleted.size();
	}

	/**
	 * Stores the methods (shallow parsed) of the stored files in the method info index and removes the deleted files.
	 * The former method of the same name (the n-th method of a name to the n-th) is the predecessor of a method at the
	 * first parent; a method keeps its info if its region and text are unchanged, its last change if its text is, and
	 * then also the commit of its last info update unless the commit begins a branch. The former contents begin with
	 * those of the stored files.
	 */
	private void updateMethodInfos(CommitTreeNode node, List<String> paths, List<TokenElementInfo> former,
			List<TokenElementInfo> current, List<String> deleted) throws StorageException {
		CommitDescriptor nodeCommit = node.getAdjustedCommitDescriptor();
		boolean beginsBranch = node.getParents().isEmpty() || !node.getParents().get(0).getAdjustedCommitDescriptor()
				.getBranchName().equals(nodeCommit.getBranchName());
		List<MethodInfoContainer> formerContainers = methodInfoIndex.getValues(paths);
		PairList<String, MethodInfoContainer> containers = new PairList<>();
		for (int i = 0; i < paths.size(); i++) {
			if (!ShallowParserFactory.supportsLanguage(current.get(i).getLanguage())) {
				continue;
			}
			MethodInfoContainer formerContainer = formerContainers.get(i);
			Map<String, List<OffsetBasedRegion>> formerRegionsByName = new HashMap<>();
			if (formerContainer != null && former.get(i) != null) {
				formerRegionsByName = formerContainer.getRegionsByName();
			}
			Map<OffsetBasedRegion, MethodInfo> methodInfos = new HashMap<>();
			for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(
					current.get(i).getShallowEntitiesWithoutPreprocessorTokens(), EShallowEntityType.METHOD)) {
				OffsetBasedRegion region = new OffsetBasedRegion(method.getStartOffset(), method.getEndOffset() - 1);
				List<OffsetBasedRegion> formerRegions = formerRegionsByName.getOrDefault(method.getName(),
						new ArrayList<>());
				OffsetBasedRegion formerRegion = null;
				long lastChanged = nodeCommit.getTimestamp();
				CommitDescriptor updateCommit = nodeCommit;
				if (!formerRegions.isEmpty()) {
					formerRegion = formerRegions.remove(0);
					MethodInfo formerInfo = formerContainer.getMethodInfo(formerRegion);
					if (getText(current.get(i), region).equals(getText(former.get(i), formerRegion))) {
						if (formerRegion.equals(region)) {
							methodInfos.put(region, formerInfo);
							continue;
						}
						lastChanged = formerInfo.getLastChangedTimestamp();
						if (!beginsBranch) {
							updateCommit = formerInfo.getLastInfoUpdateCommit();
						}
					}
				}
				PairList<CommitDescriptor, String> predecessors = new PairList<>();
				if (!node.getParents().isEmpty() && formerRegion != null) {
					predecessors.add(node.getParents().get(0).getAdjustedCommitDescriptor(),
							MethodInfoIndex.makeKeyFromPathAndRegion(paths.get(i), formerRegion));
				} else if (!node.getParents().isEmpty()) {
					predecessors.add(new CommitDescriptor(nodeCommit.getBranchName(), -1), null);
				}
				methodInfos.put(region, new MethodInfo(method.getName(), lastChanged, updateCommit, predecessors,
						Collections.emptySet()));
			}
			containers.add(paths.get(i), new MethodInfoContainer(methodInfos));
		}
		methodInfoIndex.setValues(containers);
		methodInfoIndex.removeValues(deleted);
	}

	/**
	 * Records the lines of the stored files that the commit changed (against their former contents, which begin with
	 * those of the stored files) and removes the changes of the deleted files.
	 */
	private void updateCodeChanges(List<String> paths, List<TokenElementInfo> former, List<TokenElementInfo> current,
			List<String> deleted) throws StorageException {
		codeChangeIndex.updateChanges(paths,
				CollectionUtils.map(former.subList(0, paths.size()), info -> info == null ? null : info.getText()),
				CollectionUtils.map(current, TokenElementInfo::getText), commit.getTimestamp());
		codeChangeIndex.removeChanges(deleted);
	}

	/**
	 * Stores the types that the type extractor of its language finds in each stored file, and the file as a plain
	 * {@link BasicTokenElementInfo}; removes both of the deleted files. A file whose path the extractor refuses (such as
	 * an ABAP file outside an object type folder) defines no type.
	 */
	private void storeTypesAndBasicContent(List<TokenElementInfo> current, List<String> deleted)
			throws StorageException {
		PairList<String, BasicTokenElementInfo> basicContents = new PairList<>();
		for (TokenElementInfo info : current) {
			List<Type> types = List.of();
			try {
				types = DependencyAnalysisFactory.createTypeExtractor(info.getLanguage()).extractTypes(info);
			} catch (IllegalArgumentException e) {
				getLogger().warn("No types of " + info.getUniformPath() + ": " + e.getMessage());
			}
			typeIndex.setTypes(info.getUniformPath(), types);
			basicContents.add(info.getUniformPath(), new BasicTokenElementInfo(info.getUniformPath(),
					info.getLanguage(), info.getText(), info.getFilterDeletions(), info.getDetails()));
		}
		for (String path : deleted) {
			typeIndex.setTypes(path, List.of());
		}
		basicContentIndex.setValues(basicContents);
		basicContentIndex.removeValues(deleted);
	}

	/** Returns the text of the region (both offsets inclusive) in the content. */
	private static String getText(TokenElementInfo content, OffsetBasedRegion region) {
		return content.getText().substring(region.getStart(), region.getEnd() + 1);
	}

	/**
	 * Stores the stored and removed files in the log of the node's commit and, as their last change, in the element
	 * history: a stored file without history, or deleted before, counts as added.
	 */
	private void storeHistory(CommitTreeNode node, List<String> paths, List<String> deleted) throws StorageException {
		CommitDescriptor nodeCommit = node.getAdjustedCommitDescriptor();
		List<String> changed = new ArrayList<>(paths);
		changed.addAll(deleted);
		List<ElementHistoryEntry> lastChanges = historyIndex.getValues(changed);
		PairList<String, ElementHistoryEntry> history = new PairList<>();
		List<RepositoryLogFileEntry> files = new ArrayList<>();
		for (int i = 0; i < changed.size(); i++) {
			ERepositoryChangeType type = ERepositoryChangeType.DELETE;
			if (i < paths.size()) {
				type = lastChanges.get(i) == null || lastChanges.get(i).getChangeType() == ERepositoryChangeType.DELETE
						? ERepositoryChangeType.ADD : ERepositoryChangeType.EDIT;
			}
			history.add(changed.get(i), new ElementHistoryEntry(nodeCommit, type, null, null));
			files.add(new RepositoryLogFileEntry(nodeCommit, changed.get(i), type == ERepositoryChangeType.DELETE));
		}
		logFileIndex.setEntries(files);
		historyIndex.setValues(history);
	}

	/**
	 * Brings the stores read beside the contents to the revision: the paths of the stored files go into the path
	 * lookup, the terms of their texts and paths into the code search (the terms of their former texts out), their
	 * bytes into the binary content and, for files that the report mapping names, the report into the report content;
	 * the deleted files are removed from all of them. The former contents are those of the stored, then the deleted
	 * files.
	 */
	private void updateStores(List<String> paths, List<byte[]> contents, List<String> deleted,
			List<TokenElementInfo> former) throws StorageException {
		List<String> replaced = CollectionUtils.unionList(paths, deleted);
		PairList<String, ReportContent> reports = new PairList<>();
		for (int i = 0; i < replaced.size(); i++) {
			String path = replaced.get(i);
			if (former.get(i) != null) {
				codeSearchIndex.removeTokens(ESearchTokenSourceType.CODE, path, former.get(i).getText());
				codeSearchIndex.removeTokens(ESearchTokenSourceType.PATH, path, path);
			}
			String text = i < paths.size() ? new String(contents.get(i), StandardCharsets.UTF_8) : null;
			if (text != null) {
				codeSearchIndex.addTokens(ESearchTokenSourceType.CODE, path, text);
				codeSearchIndex.addTokens(ESearchTokenSourceType.PATH, path, path);
				binaryContentIndex.setValue(path, contents.get(i));
			}
			for (Pair<String, String> rule : reportMapping) {
				if (AntPatternUtils.convertPattern(rule.getFirst(), true).matcher(path).matches()) {
					if (text != null) {
						reports.add(path, new ReportContent(EReportFormat.valueOf(rule.getSecond()), text, path,
								commit.getTimestamp()));
					} else {
						reportContentIndex.removeValue(path);
					}
					break;
				}
			}
		}
		pathLookupIndex.addPaths(paths);
		pathLookupIndex.removePaths(deleted);
		binaryContentIndex.removeValues(deleted);
		reportContentIndex.setValues(reports);
	}

	/** {@inheritDoc} Processors run to their end; the engine does not cancel them. */
	@Override
	public boolean isCanceled() {
		return false;
	}

	/** Creates the connection to the repository. */
	protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException;
}
