package com.melnevo.index.repository.artifact_store;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.index.external.input.OutgoingExternalAnalysisArchive;
import com.melnevo.index.repository.artifact_store.artifactory.ItemData;
import com.melnevo.index.repository.artifact_store.artifactory.ItemQueryResultData;

/**
 * Base class of the simple clients of artifact stores (e.g. Artifactory, S3):
 * holds the base URL and credentials of the store and reads the entries of
 * archives fetched from it.
 *
 * @param <T>
 *            the type of the information describing a repository (bucket) of
 *            the store.
 */
public abstract class SimpleArtifactStoreClientBase<T> {

	/** The timeout of requests to the store. */
	protected static final Duration TIMEOUT = Duration.ofMinutes(5);

	/** The base URL of the store. */
	private final String baseUrl;

	/** The user name for the store. */
	private final String username;

	/** The password for the store. */
	private final String password;

	/** Constructor. */
	protected SimpleArtifactStoreClientBase(String baseUrl, String username, String password) {
		this.baseUrl = baseUrl;
		this.username = username;
		this.password = password;
	}

	/** Returns the base URL of the store. */
	public String getBaseUrl() {
		return baseUrl;
	}

	/** Returns the user name for the store. */
	public String getUsername() {
		return username;
	}

	/** Returns the password for the store. */
	public String getPassword() {
		return password;
	}

	/**
	 * Returns the URI of the given path (relative to the base URL); characters
	 * not allowed in a URI path are percent-encoded.
	 */
	protected URI buildUri(String path) throws RepositoryException {
		try {
			String encodedPath = new URI(null, null, path, null).getRawPath();
			return new URI(baseUrl + encodedPath);
		} catch (URISyntaxException e) {
			throw new RepositoryException("Invalid URI for path " + path + " below " + baseUrl, e);
		}
	}

	/**
	 * Reads the archive in the given stream and passes each entry together
	 * with the archive stream (positioned at the entry's content) to the
	 * consumer. The archive format follows the file name of the given path
	 * (.zip/.jar, .tar, .tar.gz/.tgz); other archives are detected from their
	 * content.
	 */
	@SuppressWarnings("rawtypes")
	protected static void forEachEntryInArchiveStream(String path, InputStream stream,
			CollectionUtils.BiConsumerWithTwoExceptions<ArchiveInputStream, ArchiveEntry, IOException, StorageException> consumer)
			throws IOException, StorageException {
		try (ArchiveInputStream archiveStream = openArchiveStream(path, stream)) {
			ArchiveEntry entry;
			while ((entry = archiveStream.getNextEntry()) != null) {
				consumer.accept(archiveStream, entry);
			}
		}
	}

	/** Opens the archive stream for the archive at the given path. */
	@SuppressWarnings("rawtypes")
	private static ArchiveInputStream openArchiveStream(String path, InputStream stream) throws IOException {
		String lowerCasePath = path.toLowerCase(Locale.ROOT);
		if (lowerCasePath.endsWith(".zip") || lowerCasePath.endsWith(".jar")) {
			return new ZipArchiveInputStream(stream);
		}
		if (lowerCasePath.endsWith(".tar.gz") || lowerCasePath.endsWith(".tgz")) {
			return new TarArchiveInputStream(new GzipCompressorInputStream(stream));
		}
		if (lowerCasePath.endsWith(".tar")) {
			return new TarArchiveInputStream(stream);
		}
		try {
			return new ArchiveStreamFactory().createArchiveInputStream(new BufferedInputStream(stream));
		} catch (ArchiveException e) {
			throw new IOException("Unsupported archive format of " + path, e);
		}
	}

	/**
	 * Returns the given result without duplicate items (same repository, path
	 * and name), keeping the first occurrence and the scan type.
	 */
	protected static ItemQueryResultData filterDuplicateItems(ItemQueryResultData resultData) {
		Set<ItemData> uniqueItems = new LinkedHashSet<>(resultData.getResults());
		return new ItemQueryResultData(new ArrayList<>(uniqueItems), resultData.getScanType());
	}

	/**
	 * Reads the archive at the given path of the given repository and passes
	 * each entry to the consumer (see
	 * {@link #forEachEntryInArchiveStream(String, InputStream, CollectionUtils.BiConsumerWithTwoExceptions)}).
	 */
	@SuppressWarnings("rawtypes")
	public abstract void forEachEntryInArchive(String repository, String path,
			CollectionUtils.BiConsumerWithTwoExceptions<ArchiveInputStream, ArchiveEntry, IOException, StorageException> consumer)
			throws RepositoryException, StorageException, ProjectConfigurationException;

	/** Returns the items of the given repository that the next scan has to process. */
	public abstract ItemQueryResultData findItems(T repositoryInfo, IProfilingMonitor profilingMonitor)
			throws RepositoryException, ProjectConfigurationException;

	/** Stores the given archive in the given repository. */
	public abstract void putArchive(String repositoryName, OutgoingExternalAnalysisArchive archive)
			throws RepositoryException;

	/** Returns the names of the branches in the given repository. */
	public abstract Set<String> fetchBranches(T repositoryInfo) throws RepositoryException, ProjectConfigurationException;
}
