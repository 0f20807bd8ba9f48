package org.solmerio.engine.service.shared.data;

/** The roles of user groups in the legacy permission model. */
public enum ERole {

	/** Members may administer the server. */
	ADMIN,

	/** Members are regular users. */
	USER
}
