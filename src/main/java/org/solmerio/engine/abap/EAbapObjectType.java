package org.solmerio.engine.abap;

/**
 * The types of ABAP repository objects (as named in the object directory TADIR). The names also appear as directory
 * names in the uniform paths of ABAP code, e.g. <code>.../CLAS/ZCL_EXAMPLE/ZCL_EXAMPLE.abap</code>.
 */
public enum EAbapObjectType {

	/** Class. */
	CLAS,

	/** Interface. */
	INTF,

	/** Program (report or include). */
	PROG,

	/** Function group. */
	FUGR,

	/** Function module. */
	FMOD,

	/** Type group. */
	TYPE,

	/** Transaction. */
	TRAN,

	/** Authorization object. */
	SUSO,

	/** Domain. */
	DOMA,

	/** Data element. */
	DTEL,

	/** Table or structure. */
	TABL,

	/** Table type. */
	TTYP,

	/** View. */
	VIEW,

	/** Message class. */
	MSAG,

	/** Enhancement implementation. */
	ENHO,

	/** Transformation. */
	XSLT,

	/** Package. */
	DEVC
}
