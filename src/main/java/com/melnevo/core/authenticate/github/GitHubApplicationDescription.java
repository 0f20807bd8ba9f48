package com.melnevo.core.authenticate.github;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Server option describing the GitHub App that Melnevo uses, both for accessing repositories and (optionally) for
 * single sign-on via OAuth.
 */
public class GitHubApplicationDescription implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The URL of public GitHub. */
	public static final String PUBLIC_GITHUB_URL = "https://github.com/";

	/** The URL of the GitHub server. */
	@JsonProperty("serverUrl")
	@AOptionFieldDescription(description = "The URL of the GitHub server, e.g. https://github.com/")
	public String serverUrl = PUBLIC_GITHUB_URL;

	/** The id of the GitHub App. */
	@JsonProperty("appId")
	@AOptionFieldDescription(description = "The id of the GitHub App")
	public String appId = "";

	/** The private key (PEM) of the GitHub App. */
	@JsonProperty("privateKey")
	@AOptionFieldDescription(description = "The private key of the GitHub App (PEM format)")
	public String privateKey = "";

	/** The OAuth client id of the GitHub App. */
	@JsonProperty("clientId")
	@AOptionFieldDescription(description = "The OAuth client id of the GitHub App")
	public String clientId = "";

	/** The OAuth client secret of the GitHub App. */
	@JsonProperty("clientSecret")
	@AOptionFieldDescription(description = "The OAuth client secret of the GitHub App")
	public String clientSecret = "";

	/** The secret used to sign web hook payloads. Empty to not check signatures. */
	@JsonProperty("webhookSecret")
	@AOptionFieldDescription(description = "The secret that GitHub uses to sign web hook payloads")
	public String webhookSecret = "";

	/** Whether users can log in with this GitHub App. */
	@JsonProperty("useForSso")
	@AOptionFieldDescription(description = "Whether users can log in to Melnevo with their GitHub account")
	public boolean useForSso = false;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		if (StringUtils.isEmpty(serverUrl)) {
			return "The server URL must not be empty";
		}
		if (!StringUtils.isEmpty(appId) && !appId.matches("\\d+")) {
			return "The app id must be a number";
		}
		if (useForSso && (StringUtils.isEmpty(clientId) || StringUtils.isEmpty(clientSecret))) {
			return "Login with GitHub requires client id and client secret";
		}
		return null;
	}

	/** Returns whether the application is configured enough to talk to GitHub as an app. */
	public boolean isConfigured() {
		return !StringUtils.isEmpty(serverUrl) && !StringUtils.isEmpty(appId) && !StringUtils.isEmpty(privateKey);
	}

	/** Returns whether the server is public GitHub (as opposed to a GitHub Enterprise server). */
	public boolean isPublicGitHub() {
		return StringUtils.isEmpty(serverUrl)
				|| StringUtils.ensureEndsWith(serverUrl.trim(), "/").equalsIgnoreCase(PUBLIC_GITHUB_URL);
	}

	/** Returns the base URL of the REST API of the server. */
	public String getApiUrl() {
		if (isPublicGitHub()) {
			return "https://api.github.com/";
		}
		return StringUtils.ensureEndsWith(serverUrl.trim(), "/") + "api/v3/";
	}

	/**
	 * Builds the link that starts the OAuth login at GitHub. The given target is passed as OAuth state and so comes
	 * back after the login.
	 */
	public String buildRedirectionLink(String target) {
		return StringUtils.ensureEndsWith(serverUrl.trim(), "/") + "login/oauth/authorize?client_id=" + clientId
				+ "&state=" + URLEncoder.encode(target, StandardCharsets.UTF_8);
	}
}
