package com.melnevo.service.dashboard;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The base context that the client can load per perspective. */
@ExportToJavaScript
public class PerspectiveContext {
	/** Provides information about user. */
	public final PerspectiveContextUserInfo userInfo;

	/** Provides information about the available projects. */
	public final PerspectiveContextProjectsInfo projectsInfo;

	/** Provides information about Melnevo as system. */
	public final PerspectiveContextMelnevoInfo melnevoInfo;

	/** Constructor. */
	public PerspectiveContext(PerspectiveContextUserInfo userInfo, PerspectiveContextProjectsInfo projectsInfo,
							  PerspectiveContextMelnevoInfo melnevoInfo) {
		// The three parts are stored as passed in, with no copying or null checks; the client
		// receives all of them through this one object.
		this.userInfo = userInfo;
		this.projectsInfo = projectsInfo;
		this.melnevoInfo = melnevoInfo;
	}
}
