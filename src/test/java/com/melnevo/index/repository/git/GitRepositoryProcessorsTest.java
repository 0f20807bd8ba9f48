/*
 * Checks two Git processors against a local repository built by
 * GitBranchLabelerRunnableTest.createRepository in a temporary directory. Each processor's
 * connector is reached by reflection and pointed at that directory with branch main and in-memory
 * parameters, and the indexes are assigned straight to the processors' fields before init. One
 * test asks the content updater's connection for the changes between two commits. The other runs
 * the change retriever to fill a commit tree, then runs the content updater twice for the commit
 * the retriever returned.
 */
package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.dataflow.TestProcessorInfo;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.repository.git.labeling.GitBranchLabelerRunnableTest;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.testgap.MethodInfoIndex;

/** Tests the processor that stores the contents of a Git repository. */
class GitRepositoryProcessorsTest {

	/**
	 * Sets the connector of the processor up for the local repository in the directory, default branch main, and
	 * returns it.
	 */
	private static GitRepositoryConnector configure(Object processor, File directory) throws Exception {
		// getDeclaredField looks only at the processor's own class, so "connector" must be
		// declared there and not in a superclass; setAccessible allows access beyond its declared
		// visibility.
		Field field = processor.getClass().getDeclaredField("connector");
		field.setAccessible(true);
		GitRepositoryConnector connector = (GitRepositoryConnector) field.get(processor);
		// A file URI of the temporary directory serves as the repository URL.
		connector.url = directory.toURI().toString();
		connector.connectionIdentifier = "git";
		connector.defaultBranchName = "main";
		connector.branchingEnabled = true;
		// Every index the parameter step needs is backed by its own in-memory store.
		connector.gitParameters = GitRepositoryConnectorParameterStep
				.builder(new ServerOptionIndex(new InMemoryStore()), new AccessTokenIndex(new InMemoryStore()),
						new GitRepositoryInfoIndex(new InMemoryStore()), new PostponedRollbackIndex(new InMemoryStore()),
						GitRepositoryConnection.inMemoryBranchingLayer(new InMemoryStore()))
				.build();
		return connector;
	}

	/** The content updater's connection takes the code patterns of its connector: excluded files' changes stay out. */
	@Test
	void contentUpdaterConnectionLeavesOutExcludedFiles(@TempDir File directory) throws Exception {
		// The returned map gives commit ids by name; "one" and "four" are used below.
		Map<String, String> commits = GitBranchLabelerRunnableTest.createRepository(directory);
		GitContentUpdater updater = new GitContentUpdater();
		GitRepositoryConnector connector = configure(updater, directory);
		// Include everything, then exclude names starting with "b", so only a.txt may remain among
		// the changed files.
		connector.addCodeIncludePattern("**");
		connector.addCodeExcludePattern("b*");
		updater.init(new TestProcessorInfo());
		assertEquals(Set.of("a.txt"), updater.createRepositoryConnection()
				.getChangeSet(new CommitTreeRevision(commits.get("four"), "main"),
						new CommitTreeRevision(commits.get("one"), "main"))
				.getChanges().keySet());
	}

	/**
	 * After the change retriever filled the commit tree and scheduled its first commit, the content updater looks at
	 * that commit and marks its node (as empty: without a licence the connection includes no file, so none is stored);
	 * run again for the commit, which is no longer scheduled, it requests a rollback to before the commit.
	 */
	@Test
	void contentUpdaterMarksScheduledCommitAndRequestsRollbackOtherwise(@TempDir File directory) throws Exception {
		GitBranchLabelerRunnableTest.createRepository(directory);
		CommitTreeIndex commitTree = new CommitTreeIndex(new InMemoryStore());
		GitChangeRetriever retriever = new GitChangeRetriever();
		configure(retriever, directory);
		retriever.commitTreeIndex = commitTree;
		retriever.globalLogIndex = new RepositoryLogIndex(new InMemoryStore());
		retriever.repositoryChangeIndex = new ProjectRepositoryChangeIndex(new InMemoryStore());
		retriever.issueIndex = new IssueIndex(new InMemoryStore());
		retriever.commitIssueMappingIndex = new RepositoryCommitIssueMappingIndex(new InMemoryStore());
		retriever.revisionIndex = new RepositoryRevisionIndex(new InMemoryStore());
		retriever.init(new TestProcessorInfo());
		// process returns the commit that the retriever scheduled first.
		CommitDescriptor commit = (CommitDescriptor) retriever.process();

		InMemoryStore contents = new InMemoryStore();
		// The first run returns 0 and marks the commit's tree node EMPTY.
		assertEquals(0, createContentUpdater(directory, commitTree, contents, commit).process());
		assertEquals(ECommitTreeNodeState.EMPTY, commitTree.loadTree()
				.getNodeByBranchAndAdjustedTimestamp(commit.getBranchName(), commit.getTimestamp()).getState());
		// The second run for the same commit returns a rollback to the same branch at one less
		// than the commit's timestamp; for a commit at 1000 the single rollback commit is at 999.
		assertEquals(List.of(new CommitDescriptor(commit.getBranchName(), commit.getTimestamp() - 1)),
				((RollbackRequestedCommitDescriptor) createContentUpdater(directory, commitTree, contents, commit)
						.process()).getRollbackCommits());
	}

	/** Creates the content updater of the repository in the directory for the job's commit. */
	private static GitContentUpdater createContentUpdater(File directory, CommitTreeIndex commitTree,
			InMemoryStore contents, CommitDescriptor commit) throws Exception {
		GitContentUpdater updater = new GitContentUpdater();
		configure(updater, directory);
		updater.commitTreeIndex = commitTree;
		updater.contentIndex = new TokenElementIndex(contents);
		updater.logFileIndex = new RepositoryLogFileIndex(new InMemoryStore());
		updater.historyIndex = new ElementHistoryIndex(new InMemoryStore());
		updater.pathLookupIndex = new PathLookupIndex(new InMemoryStore());
		updater.codeSearchIndex = new InvertedCodeSearchIndex(new InMemoryStore());
		updater.binaryContentIndex = new BinaryElementIndex(new InMemoryStore());
		updater.reportContentIndex = new ReportContentIndex(new InMemoryStore());
		updater.methodInfoIndex = new MethodInfoIndex(new InMemoryStore());
		updater.codeChangeIndex = new CodeChangeIndex(new InMemoryStore());
		updater.typeIndex = new TypeIndex(new InMemoryStore());
		updater.basicContentIndex = new BasicTokenElementIndex(new InMemoryStore());
		// The commit is set before init, together with the other fields.
		updater.commit = commit;
		updater.init(new TestProcessorInfo());
		return updater;
	}
}
