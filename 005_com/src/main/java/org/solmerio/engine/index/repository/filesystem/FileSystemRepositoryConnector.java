/*
 * Builds connections to a directory on the local file system from configured parameters. The
 * framework fills baseDirectory and serverOptionIndex, and it sets the cache store through
 * setFileSystemCacheIndex. Processors then call init and createConnection in that order, since
 * createConnection reads the hidden-element flag that init stores. Each connection also receives
 * the base class's identifier, default branch name, code, test-code and branch pattern support,
 * date or revision bounds, branching flag, and the current time.
 */
package org.solmerio.engine.index.repository.filesystem;

import java.io.File;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.logging.ILogger;

/** Connector for file system repositories. */
public class FileSystemRepositoryConnector extends RepositoryConnectorBase {

	/** The base directory. */
	@ASolmeRioFieldParameter(parameter = "input", attribute = "dir", optional = false, description = "The base directory")
	public File baseDirectory;

	/** The index providing the necessary cache. */
	protected IStore fileSystemCacheIndex;

	/** The global log index. */
	private RepositoryLogIndex repositoryLogIndex;

	/** The server option index. */
	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global", description = "The server option index", optional = false)
	public ServerOptionIndex serverOptionIndex;

	/** True if the hidden file connector shall be used. */
	private boolean hiddenElementConnector;

	/** Add the file system cache index parameter. */
	@ASolmeRioParameter(name = "fs-cache", minOccurrences = 1, maxOccurrences = 1, description = "The index providing the cache information.")
	public void setFileSystemCacheIndex(
			@ASolmeRioAttribute(name = "raw-store", description = "The index.") IStore index) {
		// The annotation declares exactly one fs-cache occurrence, and this field is what
		// createConnection passes on as the cache store.
		fileSystemCacheIndex = index;
	}

	/** Initialize parameters of connector. */
	public void init(boolean hiddenElementConnector,
			RepositoryLogIndex repositoryLogIndex) {
		// Overwrites any earlier values, so the last init before createConnection decides what the
		// connection gets.
		this.hiddenElementConnector = hiddenElementConnector;
		this.repositoryLogIndex = repositoryLogIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection(ILogger logger) {
		// Taken once per connection as milliseconds from DateUtils.getNow, so the connection works
		// with one fixed creation time.
		long timestamp = DateUtils.getNow().getTime();

		// If init or setFileSystemCacheIndex has not run yet, the flag is still false and the
		// store still null when handed over.
		return new FileSystemRepositoryConnection(connectionIdentifier, defaultBranchName,
				baseDirectory, codePatternSupport, testCodePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport,
				timestamp, fileSystemCacheIndex,
				hiddenElementConnector, serverOptionIndex);

	}
}
