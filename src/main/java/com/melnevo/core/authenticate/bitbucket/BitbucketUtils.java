package com.melnevo.core.authenticate.bitbucket;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketInstallationRepositories.InstallationRepository;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Helper functions for talking to Bitbucket (Cloud and Server). */
public class BitbucketUtils {

	/** The key of the Melnevo app for Bitbucket Cloud, used as issuer of the JWTs sent to Bitbucket. */
	public static final String BITBUCKET_APP_KEY = "melnevo";

	/** URL for exchanging a JWT for an installation access token. */
	private static final String ACCESS_TOKEN_URL = "https://bitbucket.org/site/oauth2/access_token";

	/** Validity of the JWTs we create, in seconds. */
	private static final long JWT_VALIDITY_SECONDS = 180;

	/** Separator of the parts of the key under which installation tokens are stored. */
	private static final String TOKEN_KEY_SEPARATOR = "/";

	/** Key of the build status that Melnevo posts. */
	private static final String COMMIT_STATUS_KEY = "MELNEVO";

	/** Name of the build status that Melnevo posts. */
	private static final String COMMIT_STATUS_NAME = "Melnevo";

	/**
	 * Returns an access token for the Bitbucket Cloud installation of the given user and client key. A cached token
	 * from the index is used while it is valid; otherwise a new one is requested with a JWT signed by the shared
	 * secret of the installation and stored in the index.
	 */
	public static String getInstallationToken(AccessTokenIndex accessTokenIndex, String installationUsername,
			String clientKey, String sharedSecret) throws ServiceCallException, StorageException {
		String key = buildTokenKey(installationUsername, clientKey);
		Optional<String> cachedToken = accessTokenIndex.getValidToken(key);
		if (cachedToken.isPresent()) {
			return cachedToken.get();
		}

		HttpPost request = new HttpPost(ACCESS_TOKEN_URL);
		request.setHeader("Authorization", "JWT " + createJwt(clientKey, sharedSecret));
		request.setEntity(new StringEntity("grant_type=urn:bitbucket:oauth2:jwt", ContentType.APPLICATION_FORM_URLENCODED));
		String response = execute(request);
		AccessTokenResponse tokenResponse;
		try {
			tokenResponse = JsonUtils.deserializeFromJson(response, AccessTokenResponse.class);
		} catch (JsonSerializationException e) {
			throw new ServiceCallException("Could not parse Bitbucket access token response: " + e.getMessage(), e);
		}
		if (tokenResponse == null || tokenResponse.access_token == null) {
			throw new ServiceCallException("Bitbucket returned no access token for client " + clientKey);
		}
		accessTokenIndex.storeToken(key, tokenResponse.access_token,
				System.currentTimeMillis() + tokenResponse.expires_in * 1000L);
		return tokenResponse.access_token;
	}

	/** Removes the cached installation token of the given user and client key. */
	public static void removeInstallationToken(AccessTokenIndex accessTokenIndex, String installationUsername,
			String clientKey) throws StorageException {
		accessTokenIndex.removeToken(buildTokenKey(installationUsername, clientKey));
	}

	/** Builds the index key for an installation token. */
	private static String buildTokenKey(String installationUsername, String clientKey) {
		return "bitbucket" + TOKEN_KEY_SEPARATOR + installationUsername + TOKEN_KEY_SEPARATOR + clientKey;
	}

	/** Creates a JWT (HS256) for the given installation, as expected by the Bitbucket JWT grant. */
	private static String createJwt(String clientKey, String sharedSecret) throws ServiceCallException {
		long now = System.currentTimeMillis() / 1000;
		String header = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";
		String payload = "{\"iss\":\"" + BITBUCKET_APP_KEY + "\",\"sub\":\"" + clientKey + "\",\"iat\":" + now
				+ ",\"exp\":" + (now + JWT_VALIDITY_SECONDS) + "}";
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		String unsigned = encoder.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
				+ encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(sharedSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new ServiceCallException("Could not sign JWT: " + e.getMessage(), e);
		}
	}

	/** Serializes the given object to JSON and sends it with the given POST request. */
	public static void executePostRequest(HttpPost postRequest, Object objectToSerialize)
			throws ServiceCallException {
		executePutOrPostRequest(postRequest, objectToSerialize);
	}

	/** Serializes the given object to JSON and sends it with the given PUT or POST request. */
	public static void executePutOrPostRequest(HttpEntityEnclosingRequestBase request, Object objectToSerialize)
			throws ServiceCallException {
		request.setEntity(new StringEntity(JsonUtils.serializeToJSON(objectToSerialize), ContentType.APPLICATION_JSON));
		execute(request);
	}

	/** Executes the given DELETE request. */
	public static void executeDeleteRequest(HttpDelete request) throws ServiceCallException {
		execute(request);
	}

	/**
	 * Executes the request and returns the response body. Throws an exception if the status code is not in the 2xx
	 * range.
	 */
	private static String execute(HttpRequestBase request) throws ServiceCallException {
		try (CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build()) {
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			String body = "";
			if (response.getEntity() != null) {
				body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			}
			if (statusCode < 200 || statusCode >= 300) {
				throw new ServiceCallException("Bitbucket request " + request.getRequestLine() + " failed with "
						+ response.getStatusLine() + ": " + body);
			}
			return body;
		} catch (IOException e) {
			throw new ServiceCallException("Bitbucket request " + request.getRequestLine() + " failed: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Builds the build status for a commit: failed if findings were added, successful otherwise. The status links to
	 * the given URL.
	 */
	public static CommitStatus buildCommitStatus(int addedFindingsCount, String url) {
		if (addedFindingsCount > 0) {
			String description = addedFindingsCount + " new finding";
			if (addedFindingsCount > 1) {
				description += "s";
			}
			return new CommitStatus(CommitStatus.STATE_FAILED, COMMIT_STATUS_KEY, COMMIT_STATUS_NAME, url,
					description);
		}
		return new CommitStatus(CommitStatus.STATE_SUCCESSFUL, COMMIT_STATUS_KEY, COMMIT_STATUS_NAME, url,
				"No new findings");
	}

	/** Returns the HTTP clone URL of the given repository. */
	public static String getCloneUrlFromResponse(InstallationRepository repository) throws ServiceCallException {
		return repository.getCloneUrl().orElseThrow(
				() -> new ServiceCallException("Bitbucket returned no HTTP clone URL for repository "
						+ repository.getSlug()));
	}

	/** The response of the access token request. Filled by deserialization. */
	private static class AccessTokenResponse {

		/** The token. */
		private String access_token;

		/** Validity in seconds. */
		private long expires_in;
	}
}
