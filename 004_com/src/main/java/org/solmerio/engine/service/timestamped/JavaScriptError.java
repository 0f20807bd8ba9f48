package org.solmerio.engine.service.timestamped;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Contains information about a java script error */
@ExportToJavaScript
public class JavaScriptError implements Serializable {

	/** Standard java serial version UID */
	private static final long serialVersionUID = 1L;

	/** The error message **/
	private String errorMessage;

	/** The url where the error occurred */
	private String url;

	/** The project where the error occurred */
	private String project;

	/** The user agent where the error occurred */
	private String userAgent;

	/** Constructor */
	public JavaScriptError(String errorMessage, String url, String project, String userAgent) {
		this.errorMessage = errorMessage;
		this.url = url;
		this.project = project;
		this.userAgent = userAgent;
	}

	/** Returns the user agent. */
	public String getUserAgent() {
		// Unlike the other getters, this one returns the stored value unchanged, so it may be
		// null.
		return userAgent;
	}

	/** Returns the error message */
	public String getErrorMessage() {
		// A missing message is reported as an empty string so callers never see null.
		if (errorMessage == null) {
			return "";
		}

		return errorMessage;
	}

	/** Returns the url */
	public String getUrl() {
		// A missing url is reported as an empty string so callers never see null.
		if (url == null) {
			return "";
		}

		return url;
	}

	/** Returns the project */
	public String getProject() {
		// A missing project is reported as an empty string so callers never see null.
		if (project == null) {
			return "";
		}

		return project;
	}
}
