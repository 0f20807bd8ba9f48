package org.solmerio.engine.index.repository.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.logging.NoOpLogger;

import com.fasterxml.jackson.databind.ObjectMapper;

/** Tests the processor that retrieves the changes of a directory as commits. */
class FileSystemChangeRetrieverTest {

	/** A logger of the execution that drops all messages. */
	private static class DroppingLogger extends NoOpLogger implements ISolmeRioLogger {
		// nothing to add
	}

	/** Creates a retriever of the directory, with the given whitelist, that writes into the given commit tree. */
	private static FileSystemChangeRetriever retriever(Path directory, Path whitelisted, CommitTreeIndex commitTree)
			throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		FileSystemAccessOption option = mapper.readValue(
				mapper.writeValueAsString(Map.of("accessibleFilepaths", whitelisted.toString())),
				FileSystemAccessOption.class);
		ServerOptionIndex options = new ServerOptionIndex(new InMemoryStore());
		ServerOptionRegistry.getInstance().putOption("server", FileSystemAccessOption.OPTION_NAME, null, option,
				options);
		FileSystemChangeRetriever retriever = new FileSystemChangeRetriever();
		retriever.connector.baseDirectory = directory.toFile();
		retriever.connector.defaultBranchName = "main";
		retriever.connector.connectionIdentifier = "fs";
		retriever.connector.serverOptionIndex = options;
		retriever.connector.addCodeIncludePattern("**");
		retriever.connector.setFileSystemCacheIndex(new InMemoryStore());
		retriever.commitTreeIndex = commitTree;
		retriever.repositoryChangeIndex = new ProjectRepositoryChangeIndex(new InMemoryStore());
		retriever.init(new ISolmeRioProcessorInfo() {
			@Override
			public CanonicalFile getTempFile(String filename, String extension) {
				return null;
			}

			@Override
			public IProfilingMonitor getProfilingMonitor() {
				return null;
			}

			@Override
			public ISolmeRioLogger getLogger() {
				return new DroppingLogger();
			}
		});
		return retriever;
	}

	/**
	 * The retriever stores the commit tree with the connector's default branch; without a license no language is
	 * licensed, so no file is imported and no commit is added even from a whitelisted directory.
	 */
	@Test
	void importsNoFilesWithoutLicense(@TempDir Path temp) throws Exception {
		Path repository = Files.createDirectories(temp.resolve("repo"));
		Files.writeString(repository.resolve("A.java"), "class A {}");
		CommitTreeIndex commitTree = new CommitTreeIndex(new InMemoryStore());

		assertEquals(null, retriever(repository, repository, commitTree).process());

		assertEquals("main", commitTree.loadTree().getDefaultBranchName());
		assertEquals(0, commitTree.loadTree().getAllNodes().size());
	}
}
