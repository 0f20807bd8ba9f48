package eu.galriro.solmerio.engine.testgap.scope.structure.abap;

/**
 * The fields of the SAP BW table RSTRAN (transformations) as exported in table dumps; {@link #RSTRAN} is the record
 * element.
 */
public enum EBwTransformationFields {

	/** The record element of the table. */
	RSTRAN,

	/** The ID of the transformation. */
	TRANID,

	/** The name of the source object. */
	SOURCENAME,

	/** The name of the target object. */
	TARGETNAME
}
