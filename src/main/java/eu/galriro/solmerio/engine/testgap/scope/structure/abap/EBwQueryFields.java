package eu.galriro.solmerio.engine.testgap.scope.structure.abap;

/**
 * The fields of the SAP BW table RSRREPDIR (queries) as exported in table dumps; {@link #RSRREPDIR} is the record
 * element.
 */
public enum EBwQueryFields {

	/** The record element of the table. */
	RSRREPDIR,

	/** The generated ID of the query. */
	GENUNIID,

	/** The technical name of the query. */
	COMPID,

	/** The InfoProvider the query is defined on. */
	INFOCUBE
}
