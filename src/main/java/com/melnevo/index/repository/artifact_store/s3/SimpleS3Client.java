/*
 * Reads archives from and stores archives in an S3 or S3-compatible object store, with buckets in
 * the role that the generic artifact store client gives its repository identifiers. The
 * constructor builds one AmazonS3 client that every method uses. That client signs with the static
 * access and secret key, unless a credentials process is given. Reading an archive streams the
 * object into the base class's per-entry iteration. Storing uploads the archive's stream with a
 * declared length, and listing pages through keys by continuation token. Finding items and
 * fetching branches always throw.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.ProcessCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.melnevo.index.external.input.OutgoingExternalAnalysisArchive;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.artifactory.ItemQueryResultData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Client of an S3 store (AWS or a compatible one, addressed by its endpoint URI) whose buckets hold archives. It
 * signs in with the access key (user name) and secret key (password), or with the credentials that the credentials
 * process prints if one is given.
 */
public class SimpleS3Client extends SimpleArtifactStoreClientBase<String> {

	/** The S3 client. */
	private final AmazonS3 s3;

	/** Constructor. */
	public SimpleS3Client(String endpoint, String accessKey, String secretKey, CredentialsProcess credentialsProcess) {
		super(endpoint, accessKey, secretKey);
		// Static key credentials are the default, built before the credentials process is checked.
		AWSCredentialsProvider credentials = new AWSStaticCredentialsProvider(
				new BasicAWSCredentials(accessKey, secretKey));
		if (credentialsProcess != null) {
			// The process-based provider replaces the static keys completely for S3 calls, though
			// the keys still reach the base class.
			credentials = ProcessCredentialsProvider.builder().withCommand(credentialsProcess.createCommand()).build();
		}
		// Path-style access puts the bucket in the URL path instead of the host name, so only the
		// endpoint's own host has to resolve.
		s3 = AmazonS3ClientBuilder.standard().withCredentials(credentials)
				.withEndpointConfiguration(new EndpointConfiguration(endpoint, null)).withPathStyleAccessEnabled(true)
				.build();
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("rawtypes")
	public void forEachEntryInArchive(String bucket, String path,
			CollectionUtils.BiConsumerWithTwoExceptions<ArchiveInputStream, ArchiveEntry, IOException, StorageException> consumer)
			throws RepositoryException, StorageException {
		// Closing the S3Object releases its underlying HTTP connection, also when the consumer
		// throws.
		try (S3Object object = s3.getObject(bucket, path)) {
			forEachEntryInArchiveStream(path, object.getObjectContent(), consumer);
		} catch (IOException | SdkClientException e) {
			// Read and SDK failures both become a RepositoryException naming bucket and path; a
			// StorageException from the consumer is not caught and passes through unchanged.
			throw new RepositoryException("Could not read " + path + " from bucket " + bucket + ": " + e.getMessage(),
					e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public ItemQueryResultData findItems(String bucket, IProfilingMonitor profilingMonitor)
			throws RepositoryException {
		throw new RepositoryException("This action is currently not supported for S3.");
	}

	/** Stores the archive in the given bucket, as object whose key is its target path (without leading slash). */
	@Override
	public void putArchive(String bucket, OutgoingExternalAnalysisArchive archive) throws RepositoryException {
		ObjectMetadata metadata = new ObjectMetadata();
		// A known length lets the SDK stream the upload instead of buffering the whole stream in
		// memory to measure it.
		metadata.setContentLength(archive.getDataSize());
		try {
			// For example, target path "/out/a.zip" is stored under key "out/a.zip".
			s3.putObject(bucket, StringUtils.stripPrefix(archive.getTargetPath(), "/"), archive.getDataStream(),
					metadata);
		} catch (SdkClientException e) {
			throw new RepositoryException("Could not store " + archive.getTargetPath() + " in bucket " + bucket + ": "
					+ e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> fetchBranches(String bucket) throws RepositoryException {
		throw new RepositoryException("This action is currently not supported for S3.");
	}

	/** Returns the keys of the objects in the given bucket that start with the given prefix. */
	public List<String> listKeys(String bucket, String prefix) throws RepositoryException {
		List<String> keys = new ArrayList<>();
		ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucket).withPrefix(prefix);
		try {
			ListObjectsV2Result result;
			do {
				// Each call returns one page of results, so a large bucket needs several calls.
				result = s3.listObjectsV2(request);
				result.getObjectSummaries().forEach(summary -> keys.add(summary.getKey()));
				// The same request object carries the next page's token, and the loop stops once a
				// page is not truncated.
				request.setContinuationToken(result.getNextContinuationToken());
			} while (result.isTruncated());
		} catch (SdkClientException e) {
			throw new RepositoryException("Could not list bucket " + bucket + ": " + e.getMessage(), e);
		}
		// Empty when no key starts with the prefix.
		return keys;
	}
}
