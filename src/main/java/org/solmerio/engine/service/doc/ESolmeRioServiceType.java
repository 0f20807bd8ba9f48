package org.solmerio.engine.service.doc;

/** The type of a service, i.e. the audience it is intended for. */
public enum ESolmeRioServiceType {

	/** A core service that is used by external clients (e.g. IDEs or uploads). */
	CORE,

	/** A service only used by the web user interface. */
	WEB_UI,

	/** A service used for debugging. */
	DEBUG
}
