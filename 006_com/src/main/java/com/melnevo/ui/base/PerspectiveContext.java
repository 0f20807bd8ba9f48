package com.melnevo.ui.base;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Context describing the state of the perspective. Transferred to JavaScript via
 * {@link PerspectiveContextService}
 */
@ExportToJavaScript
public class PerspectiveContext {

	/** The user info. */
	@JsonProperty("userInfo")
	public final PerspectiveContextUserInfo userInfo;

	/** The projects info. */
	@JsonProperty("projectsInfo")
	public final PerspectiveContextProjectInfos projectsInfo;

	/** Melnevo infos. */
	@JsonProperty("melnevoInfo")
	public final PerspectiveContextMelnevoInfo melnevoInfo;

	/** Constructor. */
	public PerspectiveContext(PerspectiveContextUserInfo userInfo, PerspectiveContextProjectInfos projectsInfo,
							  PerspectiveContextMelnevoInfo melnevoInfo) {
		// All three parts are stored as given and serialized under their JsonProperty names for
		// the JavaScript client.
		this.userInfo = userInfo;
		this.projectsInfo = projectsInfo;
		this.melnevoInfo = melnevoInfo;
	}

}
