package org.solmerio.engine.index.shared;

/**
 * A short log entry for a JavaScript framework error.
 */
public class ShortJavaScriptErrorLog extends ShortLogEntryBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The error message. */
	private String errorMessage;

	/** Url of the page where the error occurred. */
	private String url;

	/** The user who made the bad request. */
	private String user;

	/** The stacktrace. */
	private String stacktrace;

	/** The browser. */
	private String browser;

	/** Constructor. */
	public ShortJavaScriptErrorLog(long timestamp, String projectName, String errorMessage, String url, String user,
			String browser) {
		// errorMessage must not be null, because it is split right after this call.
		super(timestamp, 1, 0, projectName);
		// the stored error message should only be the first line of the "real"
		// error message
		this.errorMessage = errorMessage.split("\n")[0];

		// The full, possibly multi-line message is kept as the stacktrace, while errorMessage
		// keeps only the text before the first newline. For "TypeError: x\n at f" it holds
		// "TypeError: x".
		this.stacktrace = errorMessage;
		this.url = url;
		this.user = user;
		this.browser = browser;
	}

	/** Partial deep clone method. */
	public ShortJavaScriptErrorLog(ShortJavaScriptErrorLog log, String newProject) {
		// Passing the stacktrace as the message recomputes the first-line errorMessage. Only the
		// project changes; timestamp, url, user and browser are carried over.
		this(log.getTimestamp(), newProject, log.getStacktrace(), log.getUrl(), log.getUser(), log.getBrowser());
	}

	/** Getter for stacktrace. */
	public String getStacktrace() {
		return stacktrace;
	}

	/** Getter for error message. */
	public String getErrorMessage() {
		return errorMessage;
	}

	/** Getter for URL at which the error occurred. */
	public String getUrl() {
		return url;
	}

	/** Getter for user. */
	public String getUser() {
		return user;
	}

	/** Getter for browser. */
	public String getBrowser() {
		return browser;
	}

}
