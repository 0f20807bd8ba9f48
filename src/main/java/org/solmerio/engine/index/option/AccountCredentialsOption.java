package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Credentials of an account at an external system (e.g. a repository server), stored as server
 * multi-option {@value #OPTION_NAME} with the account name as selector.
 */
@OptionCategory(category = EOptionCategory.SERVER)
public class AccountCredentialsOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "account.credentials";

	/** The URL of the system. */
	@JsonProperty("url")
	@AOptionFieldDescription(description = "URL")
	public String url;

	/** The user name. */
	@JsonProperty("username")
	@AOptionFieldDescription(description = "Username")
	public String username;

	/** The password. */
	@JsonProperty("password")
	@APasswordOption
	@AOptionFieldDescription(description = "Password")
	public String password;
}
