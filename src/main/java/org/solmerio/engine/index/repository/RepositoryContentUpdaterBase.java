package org.solmerio.engine.index.repository;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class of processors that update the stored contents of a repository: they open a connection (built by the
 * subclass) and bring the content store (keyed by path, holding each file as a {@link TokenElementInfo} of the
 * language of its extension) to the latest revision of the default branch in the commit tree, removing the paths that
 * no longer exist. Returns the number of files stored.
 */
public abstract class RepositoryContentUpdaterBase extends SolmeRioProcessorBase implements ICancelable {

	/** Whether the connector only serves hidden elements (elements not shown as regular code). */
	@ASolmeRioFieldParameter(parameter = "hidden-element-connector", attribute = "value", optional = true, description = "Whether the connector only serves hidden elements.")
	public boolean hiddenElementConnector = false;

	/** The index holding the commit tree of the repository. */
	@ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "r-index", description = "The commit tree index.")
	public CommitTreeIndex commitTreeIndex;

	/** The change of the commit tree (the change retriever's next commit), which starts the update. */
	@ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "delta", optional = true, description = "The change of the commit tree.")
	public KeyDelta commitTreeDelta = KeyDelta.EMPTY;

	/** The store of the file contents (the {@link TokenElementIndex}'s store), keyed by path. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "raw-store", description = "The store of the file contents.")
	public IStore contentStore;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		CommitTree tree = commitTreeIndex.loadTree();
		try {
			IRepositoryConnection connection = createRepositoryConnection();
			try {
				String branch = tree.getDefaultBranchName();
				if (branch == null) {
					branch = connection.getDefaultBranchName();
				}
				Optional<String> latest = tree.getLatestContainedRevisionForBranch(branch);
				if (latest.isEmpty()) {
					getLogger().info("No revision of branch " + branch + " known yet; contents not updated");
					return 0;
				}
				return updateContents(connection, new CommitTreeRevision(latest.get(), branch));
			} finally {
				connection.close();
			}
		} catch (RepositoryException e) {
			throw new SolmeRioException("Updating the repository contents failed: " + e.getMessage(), e);
		}
	}

	/** Stores the contents of all included paths at the revision and removes the others; returns the file count. */
	private int updateContents(IRepositoryConnection connection, CommitTreeRevision revision)
			throws RepositoryException, SolmeRioException {
		List<String> paths = new ArrayList<>(connection.crawl(revision));
		Collections.sort(paths);
		List<byte[]> contents = connection.getContent(paths, revision);
		Set<String> current = new HashSet<>(paths);
		TokenElementIndex contentIndex = new TokenElementIndex(contentStore);
		for (int i = 0; i < paths.size(); i++) {
			String path = paths.get(i);
			contentIndex.setValue(path, TokenElementInfo.createWithLocalPreprocessing(path, ELanguage.fromPath(path),
					new String(contents.get(i), StandardCharsets.UTF_8)));
		}
		List<byte[]> obsolete = Collections.synchronizedList(new ArrayList<>());
		contentStore.scanKeys(null, null, (key, value) -> {
			if (!current.contains(new String(key, StandardCharsets.UTF_8))) {
				obsolete.add(key);
			}
		});
		contentStore.remove(obsolete);
		getLogger().info("Updated " + paths.size() + " files to revision " + revision + ", removed " + obsolete.size());
		return paths.size();
	}

	/** {@inheritDoc} Processors run to their end; the engine does not cancel them. */
	@Override
	public boolean isCanceled() {
		return false;
	}

	/** Creates the connection to the repository. */
	protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException;
}
