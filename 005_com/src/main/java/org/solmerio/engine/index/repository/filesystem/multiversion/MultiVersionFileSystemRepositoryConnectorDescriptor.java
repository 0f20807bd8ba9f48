/*
 * Describes the multi-version file-system connector to project configuration and checks its input
 * before use. Besides the display name, description and processor class names, validate lists the
 * visible subdirectories of the input directory and turns each name into a
 * MultiVersionFileSystemCommit. It rejects the setup when there are no subdirectories, when a name
 * cannot be turned into a commit, or when the smallest commit's timestamp is below 2.
 */
package org.solmerio.engine.index.repository.filesystem.multiversion;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnectorDescriptorBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Repository connector for the {@link MultiVersionFileSystemRepositoryConnector}
 * .
 */
public class MultiVersionFileSystemRepositoryConnectorDescriptor extends
		FileSystemRepositoryConnectorDescriptorBase {

	/** Constructor. */
	public MultiVersionFileSystemRepositoryConnectorDescriptor() {
		// The description tells users that each folder name is read as milliseconds since the
		// epoch.
		super("Multi-Version File System",
				"Reads files from a directory in the local file system. "
						+ "Folder names must be numeric and are interpreted as timestamps "
						+ "(milliseconds since January 1, 1970 00:00:00.000 GMT).");
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return MultiVersionFileSystemChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return MultiVersionFileSystemContentUpdater.class.getName();
	}

	/** Returns the subdirectories of the given directory. */
	/* package */static List<String> getRevisionDirectoryNames(File baseDirectory) {
		// Keeps only directories that are not hidden, so plain files and hidden folders never
		// count as revisions.
		File[] filesInDirectory = baseDirectory.listFiles(file -> {
			return file.isDirectory() && !file.isHidden();
		});
		// File.listFiles returns null when the path is not a readable directory. That becomes an
		// empty list, which validate reports as no revisions found.
		if (filesInDirectory == null) {
			return Collections.emptyList();
		}
		// Maps each File to its bare name, in the order listFiles returned them; that order is not
		// guaranteed to be sorted.
		return CollectionUtils.map(Arrays.asList(filesInDirectory),
				File::getName);
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		// Base checks run first, so their errors are reported before any directory is scanned.
		super.validate();
		List<String> directoryNames = getRevisionDirectoryNames(new File(
				inputDir));
		if (directoryNames.isEmpty()) {
			throw new ConnectorValidationException(
					"No revisions/subdirectories found!");
		}
		List<MultiVersionFileSystemCommit> allCommits = new ArrayList<MultiVersionFileSystemCommit>();
		for (String name : directoryNames) {
			try {
				// The first name the commit constructor refuses stops validation, and its
				// RepositoryException is wrapped as a validation error.
				allCommits.add(new MultiVersionFileSystemCommit(name));
			} catch (RepositoryException e) {
				throw new ConnectorValidationException(e);
			}
		}
		// Collections.min uses the commits' natural ordering. allCommits cannot be empty here
		// because an empty directory list was already rejected.
		MultiVersionFileSystemCommit firstCommit = Collections.min(allCommits);
		// Timestamps 0 and 1 are rejected: a commit with timestamp 1 fails, and one with 2 passes.
		if (firstCommit.getTimestamp() < 2) {
			throw new ConnectorValidationException(
					"The timestamp of the directory \""
							+ firstCommit.getDirectoryName()
							+ "\"must be greater than 1.");
		}
	}

}
