package org.solmerio.engine.service.api.doc;

/** The type (audience) of a JAX-RS service. */
public enum EServiceType {

	/** A core service that is used by external clients. */
	CORE,

	/** A service only used by the web user interface. */
	WEB_UI,

	/** A service used for debugging. */
	DEBUG
}
