package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Information on a project as stored in the project index: its id, an optional alias, a display name, its creation
 * time and whether it is being deleted or reanalyzed. Instances are read from storage or from service requests.
 */
@ExportToJavaScript
public class ProjectInfo implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The project id. */
	@JsonProperty("id")
	private String id;

	/** The alias of the project, may be {@code null}. */
	@JsonProperty("alias")
	private String alias;

	/** The display name of the project. */
	@JsonProperty("name")
	private String name;

	/** The description of the project, may be {@code null}. */
	@JsonProperty("description")
	private String description;

	/** The creation timestamp of the project. */
	@JsonProperty("creationTimestamp")
	private long creationTimestamp;

	/** Whether the project is being deleted. */
	@JsonProperty("deleting")
	private boolean deleting;

	/** Whether the project is being reanalyzed. */
	@JsonProperty("reanalyzing")
	private boolean reanalyzing;

	/** Creates an empty project info (filled by deserialization). */
	public ProjectInfo() {
		// fields are set by deserialization
	}

	/** Creates the info of a new project with the given id and display name. */
	public ProjectInfo(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** Returns the project id. */
	public String getId() {
		return id;
	}

	/** Returns the internal id of the project (its project id). */
	@JsonIgnore
	public InternalProjectId getInternalId() {
		return new InternalProjectId(id);
	}

	/** Returns the primary public id of the project (its project id). */
	@JsonIgnore
	public PublicProjectId getPrimaryPublicId() {
		return new PublicProjectId(id);
	}

	/** Returns all public ids of the project: the project id and, if set, the alias. */
	@JsonIgnore
	public List<PublicProjectId> getPublicIds() {
		List<PublicProjectId> publicIds = new ArrayList<>();
		publicIds.add(getPrimaryPublicId());
		if (alias != null) {
			publicIds.add(new PublicProjectId(alias));
		}
		return publicIds;
	}

	/** Returns the alias if there is one, otherwise the id. */
	@JsonIgnore
	public String getProjectAliasOrId() {
		if (alias != null) {
			return alias;
		}
		return id;
	}

	/** Returns the alias, may be {@code null}. */
	public String getAlias() {
		return alias;
	}

	/** Sets the alias. */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** Returns the display name. */
	public String getName() {
		return name;
	}

	/** Sets the description. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Returns the creation timestamp. */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/** Sets the creation timestamp. */
	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	/** Returns whether the project is being deleted. */
	public boolean isDeleting() {
		return deleting;
	}

	/** Sets whether the project is being deleted. */
	public void setDeleting(boolean deleting) {
		this.deleting = deleting;
	}

	/** Returns whether the project is being reanalyzed. */
	public boolean isReanalyzing() {
		return reanalyzing;
	}

	/** Sets whether the project is being reanalyzed. */
	public void setReanalyzing(boolean reanalyzing) {
		this.reanalyzing = reanalyzing;
	}

	/** Returns whether the project is being deleted or reanalyzed. */
	@JsonIgnore
	public boolean isDeletingOrReanalyzing() {
		return deleting || reanalyzing;
	}
}
