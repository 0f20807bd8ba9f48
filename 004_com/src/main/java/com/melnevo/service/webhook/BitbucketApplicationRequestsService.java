package com.melnevo.service.webhook;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.core.reader.NimbusJwtReaderFactory;
import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.exception.JwtVerificationException;
import com.atlassian.jwt.reader.JwtReaderFactory;
import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequest;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudJwtValidator;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudPullRequestUpdateTrigger;

import java.util.HashMap;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.index.CommitHookService;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * SolmeRio service for handling requests from the Melnevo Bitbucket App server.
 */
@ASolmeRioService(id = "bitbucket-app/", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Handles the incoming requests from the Bitbucket server.")
@ASolmeRioAnonymousService
public class BitbucketApplicationRequestsService extends GitManagementPlatformWebhookServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		try {
			switch (query.getTarget()) {
			case "installed":
				return handleInstallationEvent(query);
			case "uninstalled":
				decodeAndVerifyJwtAuthorization(query, null);
				return handleUninstallationEvent(query.getContent());
			case "web-hook":
				return processEvent(query);
			default:
				throw new BadRequestException("Invalid request: Unknown query target for " + query);
			}
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid request: " + e.getMessage(), e);
		}
	}

	private HttpResult processEvent(HttpQuery query) throws SolmeRioException, BadRequestException {
		decodeAndVerifyJwtAuthorization(query, null);
		String eventKey = query.getXHeader("X-Event-Key");
		switch (eventKey) {
		case "repo:push":
			return handlePushEvent(query.getContent());
		case "pullrequest:updated":
		case "pullrequest:created":
		case "pullrequest:fulfilled":
			return handlePullRequestEvent(query.getContent());
		default:
			return ok();
		}
	}

	/**
	 * Handles the following events that indicate a pull request update and
	 * therefore should trigger a repository scan:
	 * <ul>
	 * <li>{@code pullrequest:created}</li>
	 * <li>{@code pullrequest:updated}</li>
	 * <li>{@code pullrequest:fulfilled}</li>
	 * </ul>
	 */
	private HttpResult handlePullRequestEvent(String payload) throws SolmeRioException {
		BitbucketPullRequest.UpdatedPullRequestData pullRequestPayload = JsonUtils.deserializeFromJsonWithNullCheck(
				payload, BitbucketPullRequest.UpdatedPullRequestData.class);

		schedulePullRequestUpdateTriggers(pullRequestPayload.getData().getRepositoryFullName(),
				pullRequestPayload.getData().getPullrequest().getId(), BitbucketCloudPullRequestUpdateTrigger.class);
		return ok();
	}

	private HttpResult handlePushEvent(String payload) throws SolmeRioException {
		BitbucketPullRequest.UpdatedPullRequestData pushPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload,
				BitbucketPullRequest.UpdatedPullRequestData.class);
		String bitbucketRepository = pushPayload.getRepositoryFullName();
		CommitHookService.extractAndScheduleAffectedTriggers(bitbucketRepository,
				this.getServiceInfo().getStorageLayer(), null);
		return ok();
	}

	/**
	 * Decodes the given query and verifies the decoeded JWT.
	 * 
	 * @param query
	 *            A query that contains an authorization header with a JWT
	 *            token.
	 * @param issuer
	 *            The client key of the installation that must have signed
	 *            the token, or <code>null</code> for any installation.
	 * @return The decoded {@link Jwt}.
	 * 
	 * @throws BadRequestException
	 *             If the given query contains an invalid authorization header.
	 */
	private Jwt decodeAndVerifyJwtAuthorization(HttpQuery query, String issuer) throws BadRequestException {
		String authHeader = query.getAuthorizationHeader();
		if (authHeader == null) {
			throw new BadRequestException("Invalid request: Missing authorization header for query " + query);
		}
		String[] authParts = authHeader.split(" ", 2);
		if (authParts.length < 2) {
			throw new BadRequestException("Invalid request: Invalid authorization header format for query " + query);
		}
		if (!authParts[0].equals("JWT")) {
			throw new BadRequestException("Invalid request: Invalid authorization type for query " + query);
		}
		try {
			BitbucketCloudInstallationIndex installationIndex = openGlobalIndex(BitbucketCloudInstallationIndex.class,
					null);
			BitbucketCloudJwtValidator validator = new BitbucketCloudJwtValidator(installationIndex);
			JwtReaderFactory jwtReaderFactory = new NimbusJwtReaderFactory(issuer == null ? validator : issuer::equals,
					validator);
			return jwtReaderFactory.getReader(authParts[1]).readAndVerify(authParts[1], new HashMap<>());
		} catch (JwtParseException | JwtVerificationException | JwtUnknownIssuerException
				| JwtIssuerLacksSharedSecretException | StorageException e) {
			throw new BadRequestException("JWT verification of query (" + query + ") failed. " + e.getMessage());
		}
	}

	/**
	 * To authorize communication between Melnevo and Bitbucket, we use the
	 * following mechanism provided by Bitbucket:
	 * <ul>
	 * <li>Melnevo receives an installation event when the Melnevo
	 * application for Bitbucket is installed.</li>
	 * <li>We then store the information about the Bitbucket client and create
	 * an access token in Melnevo, which we send to Bitbucket.</li>
	 * <li>Bitbucket then sends this token as part of the header of each
	 * subsequent query, allowing Melnevo to authenticate and authorize each
	 * webhook event from Bitbucket.</li>
	 * </ul>
	 * An installation that is stored already is replaced only by a request
	 * signed with its own shared secret.
	 */
	private HttpResult handleInstallationEvent(HttpQuery query) throws SolmeRioException, BadRequestException {
		BitbucketCloudInstallationIndex.BitbucketInstallation installationPayload = JsonUtils
				.deserializeFromJsonWithNullCheck(query.getContent(),
						BitbucketCloudInstallationIndex.BitbucketInstallation.class);
		BitbucketCloudInstallationIndex installationIndex = openGlobalIndex(BitbucketCloudInstallationIndex.class,
				null);
		if (new BitbucketCloudJwtValidator(installationIndex).isValid(installationPayload.getClientKey())) {
			decodeAndVerifyJwtAuthorization(query, installationPayload.getClientKey());
		}

		installationIndex.addInstallation(installationPayload);
		return ok();
	}

	/**
	 * Calls {@link BitbucketCloudInstallationIndex#removeInstallation} to remove
	 * the given installation from the index and deletes the access token via
	 * {@link BitbucketUtils#removeInstallationToken}.
	 */
	private HttpResult handleUninstallationEvent(String payload) throws SolmeRioException {
		BitbucketCloudInstallationIndex.BitbucketInstallation installationPayload = JsonUtils.deserializeFromJson(payload,
				BitbucketCloudInstallationIndex.BitbucketInstallation.class);

		BitbucketCloudInstallationIndex installationIndex = openGlobalIndex(BitbucketCloudInstallationIndex.class,
				null);
		AccessTokenIndex accessTokenIndex = openGlobalIndex(AccessTokenIndex.class, null);

		installationIndex.removeInstallation(installationPayload);
		BitbucketUtils.removeInstallationToken(accessTokenIndex, installationPayload.getInstallationUsername(),
				installationPayload.getClientKey());
		return ok();
	}

	private static HttpResult ok() {
		return new HttpResult(EMimeType.PLAIN, "ok");
	}
}
