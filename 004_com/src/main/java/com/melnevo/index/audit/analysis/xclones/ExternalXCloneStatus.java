/*
 * Progress report for an external clone detection run, exported to JavaScript and serialized to
 * the index. A headline message carries a list of detail lines, a one-way completion flag and the
 * token of the run that owns it. Changing the message discards the old details, so callers set the
 * message first and the details after it.
 */
package com.melnevo.index.audit.analysis.xclones;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

@ExportToJavaScript
public class ExternalXCloneStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private String message = "";

	private final List<String> details = new ArrayList<>();

	private boolean completed = false;

	private String triggerToken;

	public ExternalXCloneStatus(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Clears the details so that lines written for an earlier phase never appear under the new
	 * message.
	 */
	public void setMessage(String message) {
		this.message = message;
		details.clear();
	}

	public List<String> getDetails() {
		return details;
	}

	/**
	 * Replaces all details, while addDetails appends to the current ones; for example
	 * setDetails("a") followed by addDetails("b") yields [a, b].
	 */
	public void setDetails(String... details) {
		this.details.clear();
		addDetails(details);
	}

	public void addDetails(String... details) {
		this.details.addAll(Arrays.asList(details));
	}

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * There is no reset; once set, the flag stays true for the lifetime of this object.
	 */
	public void setCompleted() {
		completed = true;
	}

	public String getTriggerToken() {
		return triggerToken;
	}

	public void setTriggerToken(String triggerToken) {
		this.triggerToken = triggerToken;
	}

}
