package org.solmerio.engine.index.shared;

/** A subject (user or group) that roles can be assigned to. */
public interface ISubject {

	/** Returns the type of the subject. */
	ESubjectType getSubjectType();

	/** Returns the id of the subject (user or group name). */
	String getSubjectId();
}
