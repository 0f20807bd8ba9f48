/*
 * Holds the settings of a connector that reads a directory: the base directory, the server options
 * and the cache store. When asked for a connection, it hands these settings and the shared pattern
 * supports to a new FileSystemRepositoryConnection, stamped with the current time. The cache store
 * and the hidden-element flag must both be set before a connection is created.
 */
package org.solmerio.engine.index.repository.filesystem;

import java.io.File;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Reader to get files from a directory.
 */
public class FileSystemRepositoryConnector extends RepositoryConnectorBase {

	/** Root directory. */
	@ASolmeRioFieldParameter(parameter = "input", attribute = "dir", optional = false, description = "The base "
			+ "directory")
	public File baseDirectory;

	/** The cache index */
	protected IStore fileSystemCacheIndex;

	/** The server option index. */
	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global", description = "The server option index", optional = false)
	public ServerOptionIndex serverOptionIndex;

	/** Whether this connector is a hidden element connector. */
	private boolean hiddenElementConnector;

	/** Sets the file system cache index. */
	@ASolmeRioParameter(name = "fs-cache", minOccurrences = 1, maxOccurrences = 1, description = "The index "
			+ "providing the cache information.")
	public void setFileSystemCacheIndex(
			@ASolmeRioAttribute(name = "raw-store", description = "The index.") IStore index) {
		// Every later connection gets this store and keeps each timestamp's cached file contents
		// and change set in it.
		fileSystemCacheIndex = index;
	}

	/** Sets whether this connector is a hidden element connector. */
	public void init(boolean hiddenElementConnector) {
		// When true and the default branch has no revision yet, the connection records its first
		// change at timestamp 2 instead of now.
		this.hiddenElementConnector = hiddenElementConnector;
	}

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection(ILogger logger) {
		// This millisecond time becomes both the revision name and the commit time of any change
		// set the connection finds.
		long timestamp = DateUtils.getNow().getTime();
		// The pattern supports are passed as the same objects, so patterns added after this call
		// also change the connection's matching.
		return new FileSystemRepositoryConnection(connectionIdentifier, defaultBranchName, baseDirectory, codePatternSupport,
				testCodePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport, timestamp,
				fileSystemCacheIndex, hiddenElementConnector, serverOptionIndex);
	}

}
