package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Short log entry of a service call. */
public class ShortServiceLog extends ShortLogEntryBase {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The target (path) of the call. */
	@JsonProperty("target")
	private final String target;

	/** The HTTP method. */
	@JsonProperty("httpMethod")
	private final String httpMethod;

	/** The name of the calling user. */
	@JsonProperty("username")
	private final String username;

	/** The parameters of the call as string. */
	@JsonProperty("parameters")
	private final String parameters;

	/** Creates the entry. */
	public ShortServiceLog(long timestamp, String target, String httpMethod, String username, String parameters,
			int errorCount, int warningCount, String projectName) {
		super(timestamp, errorCount, warningCount, projectName);
		this.target = target;
		this.httpMethod = httpMethod;
		this.username = username;
		this.parameters = parameters;
	}

	/** Returns the target. */
	public String getTarget() {
		return target;
	}

	/** Returns the HTTP method. */
	public String getHttpMethod() {
		return httpMethod;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the parameters. */
	public String getParameters() {
		return parameters;
	}
}
