package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Client that talks to the GitHub API as a GitHub App ("machine man"): it authenticates with a JWT signed by the
 * private key of the app and obtains installation tokens, which are cached in the {@link AccessTokenIndex}.
 */
public class GithubMachineManClient {

	/** Media type that GitHub expects for the app endpoints. */
	private static final String MACHINE_MAN_MEDIA_TYPE = "application/vnd.github.machine-man-preview+json";

	/** Pattern of the "next" entry of a Link header. */
	private static final Pattern NEXT_LINK_PATTERN = Pattern.compile("<([^>]+)>\\s*;\\s*rel=\"next\"");

	/** Validity of the app JWT in seconds (GitHub allows at most ten minutes). */
	private static final long JWT_VALIDITY_SECONDS = 540;

	/** The configured application. */
	private final GitHubApplicationDescription applicationDescription;

	/** Cache of installation tokens. */
	private final AccessTokenIndex accessTokenIndex;

	/** Constructor. */
	public GithubMachineManClient(GitHubApplicationDescription applicationDescription,
			AccessTokenIndex accessTokenIndex) {
		this.applicationDescription = applicationDescription;
		this.accessTokenIndex = accessTokenIndex;
	}

	/** Returns all installations of the app. */
	public List<Installation> getAllInstallations() throws ServiceCallException {
		List<Installation> result = new ArrayList<>();
		String[] url = { applicationDescription.getApiUrl() + "app/installations?per_page=100" };
		while (url[0] != null) {
			HttpGet request = new HttpGet(url[0]);
			request.setHeader("Authorization", "Bearer " + createJwt());
			Installation[] page = executeAndParseRequest(request, HttpStatus.SC_OK, Installation[].class,
					response -> url[0] = extractNextLink(response), MACHINE_MAN_MEDIA_TYPE);
			result.addAll(Arrays.asList(page));
		}
		return result;
	}

	/**
	 * Returns an installation token for the given installation. A cached token is reused while it is valid.
	 */
	public String getInstallationToken(long installationId) throws ServiceCallException, StorageException {
		String key = "github/" + applicationDescription.appId + "/" + installationId;
		Optional<String> cachedToken = accessTokenIndex.getValidToken(key);
		if (cachedToken.isPresent()) {
			return cachedToken.get();
		}

		HttpPost request = new HttpPost(
				applicationDescription.getApiUrl() + "app/installations/" + installationId + "/access_tokens");
		request.setHeader("Authorization", "Bearer " + createJwt());
		InstallationToken token = executeAndParseRequest(request, HttpStatus.SC_CREATED, InstallationToken.class,
				null, MACHINE_MAN_MEDIA_TYPE);
		if (token == null || StringUtils.isEmpty(token.token)) {
			throw new ServiceCallException("GitHub returned no token for installation " + installationId);
		}
		long expiry;
		try {
			expiry = Instant.parse(token.expires_at).toEpochMilli();
		} catch (DateTimeParseException | NullPointerException e) {
			// GitHub installation tokens are valid for one hour
			expiry = System.currentTimeMillis() + 3_600_000;
		}
		accessTokenIndex.storeToken(key, token.token, expiry);
		return token.token;
	}

	/** Returns the repositories the given installation can access. */
	public InstallationRepositories getInstallationRepositories(long installationId)
			throws ServiceCallException, StorageException {
		String token = getInstallationToken(installationId);
		List<InstallationRepository> repositories = new ArrayList<>();
		String[] url = { applicationDescription.getApiUrl() + "installation/repositories?per_page=100" };
		while (url[0] != null) {
			HttpGet request = new HttpGet(url[0]);
			request.setHeader("Authorization", "token " + token);
			InstallationRepositories page = executeAndParseRequest(request, HttpStatus.SC_OK,
					InstallationRepositories.class, response -> url[0] = extractNextLink(response),
					MACHINE_MAN_MEDIA_TYPE);
			if (page.repositories != null) {
				repositories.addAll(page.repositories);
			}
		}
		InstallationRepositories result = new InstallationRepositories();
		result.repositories = repositories;
		return result;
	}

	/** Creates the JWT (RS256) that authenticates the app itself. */
	private String createJwt() throws ServiceCallException {
		long now = System.currentTimeMillis() / 1000;
		// issued a minute in the past to allow for clock drift
		String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\"}";
		String payload = "{\"iat\":" + (now - 60) + ",\"exp\":" + (now + JWT_VALIDITY_SECONDS) + ",\"iss\":\""
				+ applicationDescription.appId + "\"}";
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		String unsigned = encoder.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
				+ encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(parsePrivateKey(applicationDescription.privateKey));
			signature.update(unsigned.getBytes(StandardCharsets.UTF_8));
			return unsigned + "." + encoder.encodeToString(signature.sign());
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new ServiceCallException("Could not sign GitHub App JWT: " + e.getMessage(), e);
		}
	}

	/** Parses a PEM private key in PKCS#1 ("RSA PRIVATE KEY") or PKCS#8 ("PRIVATE KEY") format. */
	private static PrivateKey parsePrivateKey(String pem) throws GeneralSecurityException {
		boolean pkcs1 = pem.contains("BEGIN RSA PRIVATE KEY");
		String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		byte[] der = Base64.getDecoder().decode(base64);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		if (!pkcs1) {
			return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(der));
		}
		RSAPrivateKey key = RSAPrivateKey.getInstance(der);
		BigInteger[] parts = { key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), key.getPrime1(),
				key.getPrime2(), key.getExponent1(), key.getExponent2(), key.getCoefficient() };
		return keyFactory.generatePrivate(new RSAPrivateCrtKeySpec(parts[0], parts[1], parts[2], parts[3], parts[4],
				parts[5], parts[6], parts[7]));
	}

	/**
	 * Returns the URL of the next page from the Link header of the given response, or <code>null</code> if this is
	 * the last page.
	 */
	public static String extractNextLink(HttpResponse response) {
		for (Header header : response.getHeaders("Link")) {
			Matcher matcher = NEXT_LINK_PATTERN.matcher(header.getValue());
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		return null;
	}

	/**
	 * Executes the given request, checks the status code, lets the optional response processor look at the response
	 * (e.g. to read headers) and parses the JSON body into the given type.
	 * 
	 * @param acceptHeader
	 *            value of the Accept header, or <code>null</code> to send none.
	 */
	public static <T> T executeAndParseRequest(HttpRequestBase request, int expectedStatusCode, Class<T> expectedType,
			CollectionUtils.ConsumerWithException<HttpResponse, ServiceCallException> responseProcessor,
			String acceptHeader) throws ServiceCallException {
		if (acceptHeader != null) {
			request.setHeader("Accept", acceptHeader);
		}
		try (CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build();
				CloseableHttpResponse response = client.execute(request)) {
			String body = "";
			if (response.getEntity() != null) {
				body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			}
			if (response.getStatusLine().getStatusCode() != expectedStatusCode) {
				throw new ServiceCallException("Executing request " + request.getRequestLine() + " failed: "
						+ response.getStatusLine() + "\n" + body);
			}
			if (responseProcessor != null) {
				responseProcessor.accept(response);
			}
			return JsonUtils.deserializeFromJson(body, expectedType);
		} catch (IOException | JsonSerializationException e) {
			throw new ServiceCallException("Executing request " + request.getRequestLine() + " failed: "
					+ e.getMessage(), e);
		}
	}

	/** An installation of the app. Filled by deserialization. */
	public static class Installation {

		/** The id of the installation. */
		private long id;

		/** The account (organization or user) the app is installed for. */
		private Account account;

		/** @see #id */
		public long getId() {
			return id;
		}

		/** Returns the login of the account the app is installed for. */
		public String getAccountName() {
			if (account == null) {
				return null;
			}
			return account.login;
		}
	}

	/** A GitHub account. */
	private static class Account {

		/** The login name. */
		private String login;
	}

	/** An installation token. */
	private static class InstallationToken {

		/** The token. */
		private String token;

		/** ISO-8601 expiry time. */
		private String expires_at;
	}

	/** The repositories an installation can access. */
	public static class InstallationRepositories {

		/** The repositories. */
		private List<InstallationRepository> repositories = new ArrayList<>();

		/** Returns the repository with the given name (without owner). */
		public Optional<InstallationRepository> getRepositoryByName(String name) {
			return repositories.stream().filter(repository -> name.equals(repository.name)).findFirst();
		}
	}

	/** A repository of an installation. */
	public static class InstallationRepository {

		/** The name of the repository (without owner). */
		private String name;

		/** The HTTPS clone URL. */
		private String clone_url;

		/** Returns the HTTPS clone URL. */
		public String getCloneUrl() {
			return clone_url;
		}
	}
}
