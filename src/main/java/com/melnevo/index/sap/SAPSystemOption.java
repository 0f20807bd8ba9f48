package com.melnevo.index.sap;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/**
 * Project option naming the SAP system the project's ABAP code comes from. It
 * is used to create links into the SAP system and to find the projects of a
 * system.
 */
public class SAPSystemOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "sap.system";

	/** The id (SID) of the SAP system; null if not set. */
	@JsonProperty("sapSystemId")
	@AOptionFieldDescription(description = "The id (SID) of the SAP system the code comes from")
	public String sapSystemId;
}
