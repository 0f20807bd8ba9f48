package com.melnevo.service.audit;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Groups the {@link CodeFileInfo} of several files under a common name.
 */
@ExportToJavaScript
public class FileGroup {

	@JsonProperty("name")
	private final String name;

	@JsonProperty("files")
	final List<CodeFileInfo> files;

	/** Constructor. */
	public FileGroup(String name) {
		// The list is mutable, and getFiles returns this same list, so changes made by callers
		// show up in the group.
		files = new ArrayList<>();
		// A null name fails here at construction rather than later during serialization.
		this.name = Objects.requireNonNull(name);
	}

	/** Adds the {@link CodeFileInfo} for a file to the group. */
	public void addFileInfo(CodeFileInfo fileInfo) {
		files.add(fileInfo);
	}

	/** Returns the name of the file group. */
	public String getName() {
		return name;
	}

	/** Returns all {@link CodeFileInfo} for every file in the file group. */
	public List<CodeFileInfo> getFiles() {
		return files;
	}

}
