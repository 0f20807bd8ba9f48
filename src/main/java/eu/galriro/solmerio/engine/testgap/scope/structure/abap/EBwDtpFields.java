package eu.galriro.solmerio.engine.testgap.scope.structure.abap;

/**
 * The fields of the SAP BW table RSBKDTP (data transfer processes) as exported in table dumps; {@link #RSBKDTP} is
 * the record element.
 */
public enum EBwDtpFields {

	/** The record element of the table. */
	RSBKDTP,

	/** The ID of the data transfer process. */
	DTP,

	/** The name of the source object. */
	SRC,

	/** The name of the target object. */
	TGT
}
