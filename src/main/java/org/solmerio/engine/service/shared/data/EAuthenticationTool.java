package org.solmerio.engine.service.shared.data;

/** The tools (systems) that users and groups can be authenticated with or imported from. */
public enum EAuthenticationTool {

	/** Users and groups managed by the server itself. */
	MELNEVO,

	/** GitHub (e.g. teams imported as groups). */
	GITHUB,

	/** Team Foundation Server. */
	TFS
}
