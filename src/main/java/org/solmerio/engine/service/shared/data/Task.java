package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** A task of a project, e.g. to fix a number of findings. */
@ExportToJavaScript
public class Task implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The id of the task. */
	@JsonProperty("id")
	private final int id;

	/** The status of the task. */
	@JsonProperty("status")
	private final ETaskStatus status;

	/** The ids of the findings the task is about. */
	@JsonProperty("findingIds")
	private final List<String> findingIds = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public Task(@JsonProperty("id") int id, @JsonProperty("status") ETaskStatus status,
			@JsonProperty("findingIds") List<String> findingIds) {
		this.id = id;
		this.status = status;
		if (findingIds != null) {
			this.findingIds.addAll(findingIds);
		}
	}

	/** Returns the id of the task. */
	public int getId() {
		return id;
	}

	/** Returns the status of the task. */
	public ETaskStatus getStatus() {
		return status;
	}

	/** Returns the ids of the findings the task is about. */
	public List<String> getFindingIds() {
		return findingIds;
	}
}
