package org.solmerio.engine.service.doc;

/** The scope in which a service is available. */
public enum ESolmeRioServiceScope {

	/** The service is available globally, i.e. without a project. */
	GLOBAL,

	/** The service is available for each project. */
	PROJECT
}
