package org.solmerio.engine.index.issue;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An issue query stored under a name (e.g. to be shown as issue metric). */
@ExportToJavaScript
public class StoredQueryDescriptor implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The name of the query. */
	@JsonProperty("name")
	private final String name;

	/** The query. */
	@JsonProperty("query")
	private final String query;

	/** Creates the descriptor. */
	@JsonCreator
	public StoredQueryDescriptor(@JsonProperty("name") String name, @JsonProperty("query") String query) {
		this.name = name;
		this.query = query;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the query. */
	public String getQuery() {
		return query;
	}
}
