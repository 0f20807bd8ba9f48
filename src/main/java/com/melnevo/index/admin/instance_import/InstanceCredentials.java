package com.melnevo.index.admin.instance_import;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.service.shared.client.ServerDetails;

/**
 * The URL of another Melnevo instance and the credentials (user name and API token) to access it.
 */
public class InstanceCredentials implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The URL of the instance. */
	@JsonProperty("melnevoUrl")
	private final String melnevoUrl;

	/** The user name on the instance. */
	@JsonProperty("username")
	private final String username;

	/** The API token of the user, {@code null} if stripped. */
	@JsonProperty("apiToken")
	private final String apiToken;

	/** Constructor. */
	@JsonCreator
	public InstanceCredentials(@JsonProperty("melnevoUrl") String melnevoUrl,
			@JsonProperty("username") String username, @JsonProperty("apiToken") String apiToken) {
		this.melnevoUrl = melnevoUrl;
		this.username = username;
		this.apiToken = apiToken;
	}

	/** Returns the URL of the instance. */
	public String getMelnevoUrl() {
		return melnevoUrl;
	}

	/** Returns the user name on the instance. */
	public String getUsername() {
		return username;
	}

	/** Returns the API token of the user. */
	public String getApiToken() {
		return apiToken;
	}

	/** Returns a copy of these credentials without the API token, e.g. to show them to a user. */
	public InstanceCredentials getWithoutToken() {
		return new InstanceCredentials(melnevoUrl, username, null);
	}

	/** Returns the server details to connect to the instance with these credentials. */
	public ServerDetails toServerDetails() {
		return new ServerDetails(melnevoUrl, username, apiToken);
	}
}
