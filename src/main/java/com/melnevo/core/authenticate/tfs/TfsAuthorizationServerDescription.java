package com.melnevo.core.authenticate.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;

/** Server option describing a TFS server from which groups and users are imported. */
public class TfsAuthorizationServerDescription implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the external credentials used to access the server. */
	@JsonProperty("credentials")
	@AOptionFieldDescription(description = "The name of the external credentials used to access the TFS server")
	public String credentials = "";

	/**
	 * The identity property used as user login name. Empty to use the default account name.
	 */
	@JsonProperty("userLoginName")
	@AOptionFieldDescription(description = "The TFS identity property used as Melnevo user name (empty for the account name)")
	public String userLoginName = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		return null;
	}
}
