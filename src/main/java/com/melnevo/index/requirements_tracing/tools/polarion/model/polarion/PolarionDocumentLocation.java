package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.annotations.StepParameter;

/**
 * Identifies the Polarion documents to import: the project, the space (folder) within it and regular expressions for
 * the names of the documents.
 */
public class PolarionDocumentLocation {

	/** The id of the Polarion project. */
	@StepParameter("Project ID")
	private String projectId = "";

	/** The space (folder) of the documents within the project. */
	@StepParameter("Space")
	private String location = "";

	/** Regular expressions for the names of the documents to import. */
	@StepParameter("Document name regexps")
	private List<String> documentNameRegexps = new ArrayList<>();

	/** Returns the id of the Polarion project. */
	public String getProjectId() {
		return projectId;
	}

	/** Returns the space (folder) of the documents within the project. */
	public String getLocation() {
		return location;
	}

	/** Returns the regular expressions for the names of the documents to import. */
	public List<String> getDocumentNameRegexps() {
		return documentNameRegexps;
	}
}
