package com.melnevo.index.repository.artifact_store.artifactory;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.external.input.OutgoingExternalAnalysisArchive;
import com.melnevo.index.repository.artifact_store.EArtifactStoreScanType;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.http.ConnectionClosedException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Client for accessing artifactory repositories using the AQL query language. */
public class SimpleArtifactoryClient extends SimpleArtifactStoreClientBase<ArtifactoryRepositoryInfo> {

	/**
	 * Suffix for Artifactory's endpoint for making AQL queries.
	 */
	private static final String API_URL_SUFFIX = "api/search/aql";

	/**
	 * The name Artifactory reports for a repository's root folder. It is never returned as a
	 * branch.
	 */
	private static final String ROOT_FOLDER = ".";

	/**
	 * Exception types for which we retry calls to Artifactory
	 */
	private static final HashSet<Class<? extends IOException>> RETRY_EXCEPTION_TYPES = CollectionUtils.asHashSet(
			InterruptedIOException.class,
			UnknownHostException.class,
			ConnectException.class,
			SSLException.class,
			ConnectionClosedException.class);

	/**
	 * The number of times we will attempt to execute an HTTP call again if the above exception occurs
	 */
	private static final int RETRY_TIMES = 2;

	/**
	 * Public constructor.
	 *
	 * @param baseUrl           Base URL for accessing JFrog. Must point to the root folder which has the repositories
	 *                          as their direct child folders.
	 * @param username          Username for connecting to JFrog.
	 * @param password          Password for connecting to JFrog.
	 * @param publicContextPath Context path suffix for the Artifactory API. E.g., artifactory/.
	 */
	public SimpleArtifactoryClient(String baseUrl, String username, String password, String publicContextPath) {
		super(correctBaseUrl(baseUrl, publicContextPath), username, password);
	}

	private static String correctBaseUrl(String baseUrl, String publicContextPath) {
		baseUrl = StringUtils.ensureEndsWith(baseUrl, UniformPathUtils.SEPARATOR);
		baseUrl = StringUtils.ensureEndsWith(baseUrl,
				StringUtils.ensureEndsWith(publicContextPath, UniformPathUtils.SEPARATOR));
		return baseUrl;
	}

	/**
	 * Looks for an exact, case-sensitive match on the repository key. HTTP, status and JSON errors
	 * all surface as RepositoryException.
	 */
	public boolean repositoryExists(String repositoryName) throws RepositoryException, ProjectConfigurationException {
		try (CloseableHttpClient client = createHttpClient()) {
			URI uri = buildUri("api/repositories");
			CloseableHttpResponse response = HttpClientUtils.executeGet(client, uri, createContext());
			checkStatusCode(response, uri);
			RepositoryData[] data = JsonUtils.deserializeFromJsonWithNullCheck(
					EntityUtils.toString(response.getEntity()), RepositoryData[].class);
			return Arrays.stream(data).anyMatch(repo -> repositoryName.equals(repo.key));
		} catch (IOException | URISyntaxException | JsonSerializationException e) {
			throw new RepositoryException(e);
		}
	}

	private static void checkStatusCode(CloseableHttpResponse response, URI uri) throws RepositoryException {
		HttpClientUtils.checkStatusCode(response.getStatusLine(), "Artifactory", uri, RepositoryException::new);

	}

	/** Visibile for tests. Same as {@link HttpClientUtils#checkStatusCode} but includes the query in the exception. */
	@VisibleForTesting
	static void checkStatusCode(CloseableHttpResponse response, URI uri, String aql) throws RepositoryException {
		HttpClientUtils.checkStatusCode(response.getStatusLine(), "Artifactory", uri,
				message -> new RepositoryException(message + ". AQL: " + aql));
	}

	private HttpClientContext createContext() throws RepositoryException {
		try {
			return HttpClientUtils.getContext(getBaseUrl(), getUsername(), getPassword(), null);
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public void forEachEntryInArchive(String repository, String path,
									  CollectionUtils.BiConsumerWithTwoExceptions<ArchiveInputStream, ArchiveEntry, IOException, StorageException> consumer)
			throws RepositoryException, StorageException, ProjectConfigurationException {
		try (CloseableHttpClient client = createHttpClient()) {
			// The repository and the path inside it are joined with a single "/". The path is used
			// as given.
			URI uri = buildUri(repository + "/" + path);
			CloseableHttpResponse response = HttpClientUtils.executeGet(client, uri, createContext());
			checkStatusCode(response, uri);
			forEachEntryInArchiveStream(path, response.getEntity().getContent(), consumer);
		} catch (IOException | URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public ItemQueryResultData findItems(ArtifactoryRepositoryInfo repositoryInfo,
										 IProfilingMonitor profilingMonitor)
			throws RepositoryException, ProjectConfigurationException {
		try (CloseableHttpClient client = createHttpClient()) {
			long lastImportTimestamp = getTimestampForChangeQuery(repositoryInfo);

			String aqlQuery = ArtifactoryAqlUtils.createAqlQuery(repositoryInfo, lastImportTimestamp);
			URI uri = buildUri(API_URL_SUFFIX);
			// Taken before the query is sent and stored as the last scan time. The next
			// incremental scan then starts from here and catches items changed while this query
			// was running.
			long queryTimestamp = System.currentTimeMillis();
			CloseableHttpResponse response = HttpClientUtils.executePost(client, uri, createContext(), aqlQuery);
			checkStatusCode(response, uri, aqlQuery);

			profilingMonitor.startProfiling("deserializing JSON");
			String itemsJson = EntityUtils.toString(response.getEntity());
			ItemQueryResultData resultData =
					JsonUtils.deserializeFromJson(itemsJson, ItemQueryResultData.class);
			// Stored only after the response was read, so a failed query or an unreadable answer
			// leaves the previous timestamps in place. The flag is true exactly when this query was a
			// full scan.
			repositoryInfo.artifactoryArchiveIndex.setLastScanTimestamp(queryTimestamp,
					lastImportTimestamp == 0);
			resultData.setScanType(
					lastImportTimestamp == 0 ? EArtifactStoreScanType.FULL_SCAN :
							EArtifactStoreScanType.INCREMENTAL_SCAN);
			profilingMonitor.stopProfiling("deserializing JSON");
			return filterDuplicateItems(resultData);
		} catch (IOException | JsonSerializationException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public void putArchive(String repositoryName, OutgoingExternalAnalysisArchive archive) throws RepositoryException {
		throw new RepositoryException("This action is currently not supported for Artifactory.");
	}

	/**
	 * Based on the time we last scanned the Artifactory store and the last time we scanned it fully, we decide
	 * whether we want to do an incremental scan or a full scan. If we want to do a full scan, we return
	 * <code>0</code>, else we return the timestamp of the last scan.
	 */
	private static long getTimestampForChangeQuery(ArtifactoryRepositoryInfo repositoryInfo) throws StorageException {
		// A result of 0 means a full scan. That happens when no full scan was ever recorded, when
		// the full scan interval has elapsed, or when no earlier scan time exists. A negative
		// interval turns periodic full scans off. For example, with an interval of 86400000 ms and
		// a last full scan 25 hours ago, the result is 0.
		ArtifactoryArchiveIndex archiveIndex = repositoryInfo.artifactoryArchiveIndex;
		OptionalLong lastFullScanTimestamp = archiveIndex.getLastFullScanTimestamp();
		if (lastFullScanTimestamp.isEmpty()) {
			return 0;
		}
		long fullScanInterval = repositoryInfo.getFullScanInterval();
		if (fullScanInterval >= 0 && lastFullScanTimestamp.getAsLong() <= (System.currentTimeMillis()
				- fullScanInterval)) {
			return 0;
		}
		OptionalLong lastIncrementalScanTimestamp = archiveIndex.getLastScanTimestamp();
		if (lastIncrementalScanTimestamp.isEmpty()) {
			return 0;
		}
		return lastIncrementalScanTimestamp.getAsLong();
	}

	/**
	 * Creates an HTTP client with the default configured timeout and a custom retry mechanism
	 */
	private static CloseableHttpClient createHttpClient() {
		// The retry check compares the exception's exact class, so subclasses such as
		// SocketTimeoutException (an InterruptedIOException) are not retried. Retries are allowed
		// while executionCount is at most RETRY_TIMES, so a call is tried at most three times.
		return HttpClientUtils.createHttpClientBuilder(TIMEOUT.toMillis()).setRetryHandler(
				(exception, executionCount, context) -> RETRY_EXCEPTION_TYPES.contains(exception.getClass()) &&
						executionCount <= RETRY_TIMES).build();
	}

	@Override
	public Set<String> fetchBranches(ArtifactoryRepositoryInfo info)
			throws RepositoryException, ProjectConfigurationException {
		String branchExtractionFormat = info.getBranchExtractionPattern();

		try (CloseableHttpClient client = createHttpClient()) {
			// Compiled inside the try block so that an invalid pattern becomes a
			// ProjectConfigurationException instead of a repository error.
			Pattern branchExtractionPattern = Pattern.compile(branchExtractionFormat);
			String aql = ArtifactoryAqlUtils.makeFetchBranchesQuery(info.getRepositoryOrBucketName());
			URI uri = buildUri(API_URL_SUFFIX);
			CloseableHttpResponse response = HttpClientUtils.executePost(client, uri, createContext(), aql);
			checkStatusCode(response, uri, aql);

			ItemQueryResultData resultData =
					JsonUtils.deserializeFromJson((EntityUtils.toString(response.getEntity())),
							ItemQueryResultData.class);
			return filterAndSortBranches(branchExtractionFormat, branchExtractionPattern, resultData);
		} catch (PatternSyntaxException e) {
			throw new ProjectConfigurationException(
					"Branch extraction (option) pattern '" + branchExtractionFormat +
							"' is invalid. " +
							e.getMessage(), e);
		} catch (IOException | JsonSerializationException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * If an extraction pattern is configured, the branch is capture group 1 of each item's full
	 * path. Otherwise the item names are the branches. Either way duplicates collapse, and the
	 * TreeSet returns the branches in natural string order.
	 */
	private static Set<String> filterAndSortBranches(String branchExtractionFormat, Pattern branchExtractionPattern,
													 ItemQueryResultData resultData) {
		Set<String> uniqueBranches;
		if (!branchExtractionFormat.isEmpty()) {
			uniqueBranches = new HashSet<>();
			resultData.forEach(itemData -> filterBranch(branchExtractionPattern, uniqueBranches, itemData));
		} else {
			uniqueBranches =
					resultData.stream()
							.filter(itemData -> !itemData.name.equals(ROOT_FOLDER))
							.map(itemData -> itemData.name)
							.collect(Collectors.toSet());
		}
		return new TreeSet<>(uniqueBranches);
	}

	/**
	 * The whole path must match, and only group 1 is used. A pattern without a capture group
	 * therefore yields no branches.
	 */
	private static void filterBranch(Pattern pattern, Set<String> uniqueBranches, ItemData itemData) {
		if (itemData.name.equals(ROOT_FOLDER)) {
			return;
		}

		String fullPath = UniformPathUtils.concatenate(itemData.path, itemData.name);
		Matcher matcher = pattern.matcher(fullPath);
		if (matcher.matches() && matcher.groupCount() > 0) {
			uniqueBranches.add(matcher.group(1));
		}
	}
}
