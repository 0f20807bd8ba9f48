package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.dataflow.TestProcessorInfo;
import com.melnevo.index.repository.git.labeling.GitBranchLabelerRunnableTest;

/** Tests the processor that stores the contents of a Git repository. */
class GitRepositoryProcessorsTest {

	/** Sets the connector of the processor up for the local repository in the directory, default branch main. */
	private static void configure(Object processor, File directory) throws Exception {
		Field field = processor.getClass().getDeclaredField("connector");
		field.setAccessible(true);
		GitRepositoryConnector connector = (GitRepositoryConnector) field.get(processor);
		connector.url = directory.toURI().toString();
		connector.connectionIdentifier = "git";
		connector.defaultBranchName = "main";
		connector.branchingEnabled = true;
		connector.gitParameters = GitRepositoryConnectorParameterStep
				.builder(new ServerOptionIndex(new InMemoryStore()), new AccessTokenIndex(new InMemoryStore()),
						new GitRepositoryInfoIndex(new InMemoryStore()), new PostponedRollbackIndex(new InMemoryStore()),
						GitRepositoryConnection.inMemoryBranchingLayer(new InMemoryStore()))
				.build();
	}

	/**
	 * After the change retriever filled the commit tree, the content updater stores the files of the newest commit of
	 * the default branch.
	 */
	@Test
	void storesContentsOfDefaultBranchHead(@TempDir File directory) throws Exception {
		GitBranchLabelerRunnableTest.createRepository(directory);
		CommitTreeIndex commitTree = new CommitTreeIndex(new InMemoryStore());
		GitChangeRetriever retriever = new GitChangeRetriever();
		configure(retriever, directory);
		retriever.commitTreeIndex = commitTree;
		retriever.init(new TestProcessorInfo());
		retriever.process();

		GitContentUpdater updater = new GitContentUpdater();
		configure(updater, directory);
		updater.commitTreeIndex = commitTree;
		InMemoryStore contents = new InMemoryStore();
		updater.contentStore = contents;
		updater.init(new TestProcessorInfo());
		assertEquals(2, updater.process());
		assertEquals("a\nd\n", new TokenElementIndex(contents).getValue("a.txt").getText());
	}
}
