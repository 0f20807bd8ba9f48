package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The data uploaded for a precommit analysis: the changed files with their contents and the deleted files. */
public class PreCommitUploadData implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The contents of the added or changed files by uniform path. */
	@JsonProperty("uniformPathToContentMap")
	private final Map<String, String> uniformPathToContentMap;

	/** The uniform paths of the deleted files. */
	@JsonProperty("deletedUniformPaths")
	private final List<String> deletedUniformPaths;

	/** Creates the data. */
	@JsonCreator
	public PreCommitUploadData(@JsonProperty("uniformPathToContentMap") Map<String, String> uniformPathToContentMap,
			@JsonProperty("deletedUniformPaths") List<String> deletedUniformPaths) {
		this.uniformPathToContentMap = uniformPathToContentMap;
		this.deletedUniformPaths = deletedUniformPaths;
	}

	/** Returns the contents of the added or changed files by uniform path (empty if none were given). */
	public Map<String, String> getUniformPathToContentMap() {
		if (uniformPathToContentMap == null) {
			return new HashMap<>();
		}
		return uniformPathToContentMap;
	}

	/** Returns the uniform paths of the deleted files (empty if none were given). */
	public List<String> getDeletedUniformPaths() {
		if (deletedUniformPaths == null) {
			return new ArrayList<>();
		}
		return deletedUniformPaths;
	}

	/**
	 * Returns whether the data is valid: at least one of the two fields is given, no content is missing and no path
	 * is both changed and deleted.
	 */
	public boolean isValid() {
		if (uniformPathToContentMap == null && deletedUniformPaths == null) {
			return false;
		}
		for (Map.Entry<String, String> entry : getUniformPathToContentMap().entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null) {
				return false;
			}
		}
		for (String deletedPath : getDeletedUniformPaths()) {
			if (deletedPath == null || getUniformPathToContentMap().containsKey(deletedPath)) {
				return false;
			}
		}
		return true;
	}
}
