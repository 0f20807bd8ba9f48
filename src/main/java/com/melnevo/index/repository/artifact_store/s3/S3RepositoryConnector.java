package com.melnevo.index.repository.artifact_store.s3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Connector of the S3 change retriever and content updater: the bucket read through the account's endpoint and keys,
 * the key prefixes and key patterns of the archives read, and the regular expressions whose first group extracts the
 * branch, the timestamp and the partition of an archive from its key and the path from an archive entry's name.
 */
public class S3RepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** The bucket holding the archives. */
	@ASolmeRioFieldParameter(parameter = "bucket", attribute = "name", description = "The bucket holding the archives.")
	public String bucketName;

	/** Whether the credentials are printed by the credentials process of the server options. */
	@ASolmeRioFieldParameter(parameter = "credentials-process", attribute = "value", optional = true, description = "Whether"
			+ " the credentials are printed by the credentials process of the server options.")
	public boolean useCredentialsProcess = false;

	/** Extracts the branch from a key. */
	@ASolmeRioFieldParameter(parameter = "branch-extraction", attribute = "pattern", description = "Regular expression"
			+ " whose first group extracts the branch from a key.")
	public String branchExtractionPattern;

	/** Extracts the timestamp from a key. */
	@ASolmeRioFieldParameter(parameter = "timestamp-extraction", attribute = "pattern", description = "Regular"
			+ " expression whose first group extracts the timestamp (milliseconds) from a key.")
	public String timestampExtractionPattern;

	/** Extracts the partition from a key. */
	@ASolmeRioFieldParameter(parameter = "partition", attribute = "pattern", description = "Regular expression whose"
			+ " first group extracts the partition from a key.")
	public String partitionPattern;

	/** Extracts the path from the name of an archive entry. */
	@ASolmeRioFieldParameter(parameter = "prefix-extraction", attribute = "pattern", description = "Regular expression"
			+ " whose first group extracts the path (below the partition) from the name of an archive entry.")
	public String prefixExtractionPattern;

	/** The period in seconds in which the scheduler polls the bucket (read by the scheduler from the trigger). */
	@ASolmeRioFieldParameter(parameter = "period-seconds", attribute = "value", optional = true, description = "The"
			+ " period in seconds in which the bucket is polled.")
	public int pollingIntervalSeconds;

	/** The prefixes of the keys read. */
	public final List<String> keyPrefixes = new ArrayList<>();

	/** The regular expressions of the keys read. */
	public final IncludeExcludeRegexSupport keyPatternSupport = new IncludeExcludeRegexSupport();

	/** Adds a prefix of the keys read. */
	@ASolmeRioParameter(name = "key-prefix", description = "Add a prefix of the keys read.")
	public void addKeyPrefix(@ASolmeRioAttribute(name = "value", description = "The prefix.") String prefix) {
		keyPrefixes.add(prefix);
	}

	/** Adds a regular expression of the keys read. */
	@ASolmeRioParameter(name = "key-include", description = "Add a regular expression of the keys read.")
	public void addKeyIncludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "The regular expression.") String pattern) {
		keyPatternSupport.addIncludePattern(pattern);
	}

	/** Adds a regular expression of the keys not read. */
	@ASolmeRioParameter(name = "key-exclude", description = "Add a regular expression of the keys not read.")
	public void addKeyExcludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "The regular expression.") String pattern) {
		keyPatternSupport.addExcludePattern(pattern);
	}

	/** Creates the connection to the bucket with the account's endpoint and keys. */
	@Override
	protected IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
		ExternalCredentials credentials = getExternalCredentials();
		CredentialsProcess credentialsProcess = null;
		try {
			if (useCredentialsProcess) {
				credentialsProcess = CredentialsProcess.retrieve(serverOptionIndex).orElse(null);
			}
		} catch (StorageException e) {
			throw new RepositoryException("Could not read the credentials process: " + e.getMessage(), e);
		}
		return new S3RepositoryConnection(
				new SimpleS3Client(credentials.uri, credentials.username, credentials.password, credentialsProcess));
	}

	/** Returns the first group of the regular expression's first match in the text, or null if it does not match. */
	private static String extract(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		if (!matcher.find()) {
			return null;
		}
		return matcher.group(1);
	}

	/**
	 * Connection to the bucket: each commit (branch and timestamp from the key) has the archives of its keys, and its
	 * files are their entries, below the partition of their archive.
	 */
	private class S3RepositoryConnection extends RepositoryConnectionBase {

		/** The author of all commits. */
		private static final String AUTHOR = "S3";

		/** The client of the store. */
		private final SimpleS3Client client;

		/** The keys of the archives by commit, ordered by timestamp; read on first use. */
		private Map<CommitTreeRevision, List<String>> keysByRevision;

		/** Constructor. */
		private S3RepositoryConnection(SimpleS3Client client) {
			super(S3RepositoryConnector.this.connectionIdentifier, S3RepositoryConnector.this.defaultBranchName,
					S3RepositoryConnector.this.codePatternSupport, S3RepositoryConnector.this.testCodePatternSupport,
					S3RepositoryConnector.this.startDateOrRevision, S3RepositoryConnector.this.endDateOrRevision,
					S3RepositoryConnector.this.branchingEnabled, S3RepositoryConnector.this.branchPatternSupport);
			this.client = client;
		}

		/** {@inheritDoc} */
		@Override
		public String getLocationDescription() {
			return "bucket " + bucketName + " at " + client.getBaseUrl();
		}

		/** Adds a node for each commit not yet in the tree, its parent the branch's (or else the default branch's) latest. */
		@Override
		protected boolean expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
			Map<String, CommitTreeRevision> latest = new HashMap<>();
			commitTree.getLatestContainedRevisionByBranch()
					.forEach((branch, revision) -> latest.put(branch, new CommitTreeRevision(revision, branch)));
			for (CommitTreeRevision revision : getKeysByRevision().keySet()) {
				if (commitTree.nodeExists(revision)) {
					continue;
				}
				CommitTreeRevision parent = latest.getOrDefault(revision.getBranchName(), latest.get(defaultBranchName));
				commitTree.addNode(revision, Long.parseLong(revision.getRevision()),
						parent == null ? List.of() : List.of(parent));
				latest.put(revision.getBranchName(), revision);
			}
			return true;
		}

		/** {@inheritDoc} */
		@Override
		public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
			return readContents(revision).keySet();
		}

		/** The files of the commit are added, edited or deleted relative to the parent's. */
		@Override
		public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
				throws RepositoryException {
			long timestamp = Long.parseLong(revision.getRevision());
			RepositoryChangeSet changeSet = new RepositoryChangeSet(revision.getRevision(), revision.getBranchName(),
					timestamp, AUTHOR, getMessage(revision), codePatternSupport, timestamp);
			Map<String, byte[]> contents = readContents(revision);
			Map<String, byte[]> parentContents = parentRevision == null ? Map.of() : readContents(parentRevision);
			contents.forEach((path, content) -> {
				if (!parentContents.containsKey(path)) {
					changeSet.addChange(path, ERepositoryChangeType.ADD);
				} else if (!Arrays.equals(content, parentContents.get(path))) {
					changeSet.addChange(path, ERepositoryChangeType.EDIT);
				}
			});
			parentContents.keySet().stream().filter(path -> !contents.containsKey(path))
					.forEach(path -> changeSet.addChange(path, ERepositoryChangeType.DELETE));
			return changeSet;
		}

		/** {@inheritDoc} */
		@Override
		public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
				List<CommitTreeRevision> parentRevisions) throws RepositoryException {
			return new Pair<>(AUTHOR, getMessage(revision));
		}

		/** {@inheritDoc} */
		@Override
		public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
			Map<String, byte[]> contents = readContents(revision);
			return paths.stream().map(contents::get).toList();
		}

		/** Returns the commit message: the keys of the commit's archives. */
		private String getMessage(CommitTreeRevision revision) throws RepositoryException {
			return "Archives " + String.join(", ", getKeysByRevision().getOrDefault(revision, List.of()));
		}

		/**
		 * Returns the keys of the included archives by commit, ordered by timestamp. Keys without branch or numeric
		 * timestamp and keys of branches not read are left out.
		 */
		private Map<CommitTreeRevision, List<String>> getKeysByRevision() throws RepositoryException {
			if (keysByRevision != null) {
				return keysByRevision;
			}
			Map<CommitTreeRevision, List<String>> keys = new HashMap<>();
			for (String prefix : keyPrefixes) {
				for (String key : client.listKeys(bucketName, prefix)) {
					String branch = extract(branchExtractionPattern, key);
					String timestamp = extract(timestampExtractionPattern, key);
					if (branch != null && timestamp != null && timestamp.matches("\\d+")
							&& keyPatternSupport.isIncluded(key) && (branch.equals(defaultBranchName)
									|| (branchingEnabled && branchPatternSupport.isIncluded(branch)))) {
						keys.computeIfAbsent(new CommitTreeRevision(timestamp, branch), revision -> new ArrayList<>())
								.add(key);
					}
				}
			}
			keysByRevision = new LinkedHashMap<>();
			keys.entrySet().stream().sorted(Comparator.comparing(entry -> Long.parseLong(entry.getKey().getRevision())))
					.forEach(entry -> keysByRevision.put(entry.getKey(), entry.getValue()));
			return keysByRevision;
		}

		/** Reads the included files of the commit's archives: path (partition and extracted entry path) to content. */
		private Map<String, byte[]> readContents(CommitTreeRevision revision) throws RepositoryException {
			Map<String, byte[]> contents = new TreeMap<>();
			for (String key : getKeysByRevision().getOrDefault(revision, List.of())) {
				String partition = extract(partitionPattern, key);
				try {
					client.forEachEntryInArchive(bucketName, key, (stream, entry) -> {
						String path = extract(prefixExtractionPattern, entry.getName());
						if (path == null || entry.isDirectory()) {
							return;
						}
						if (partition != null) {
							path = partition + "/" + path;
						}
						if (isIncluded(path)) {
							contents.put(path, stream.readAllBytes());
						}
					});
				} catch (StorageException e) {
					throw new RepositoryException("Could not read " + key + ": " + e.getMessage(), e);
				}
			}
			return contents;
		}
	}
}
