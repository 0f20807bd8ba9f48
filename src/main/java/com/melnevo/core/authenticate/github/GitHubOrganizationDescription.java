package com.melnevo.core.authenticate.github;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.lib.commons.string.StringUtils;

/** Server option describing a GitHub organization from which users and teams are imported. */
public class GitHubOrganizationDescription implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the organization. */
	@JsonProperty("organizationName")
	@AOptionFieldDescription(description = "The name of the GitHub organization")
	public String organizationName = "";

	/** The user that accesses the organization. */
	@JsonProperty("username")
	@AOptionFieldDescription(description = "The GitHub user used to access the organization")
	public String username = "";

	/** The password or access token of the user. */
	@JsonProperty("password")
	@AOptionFieldDescription(description = "The password or personal access token of the user")
	public String password = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		if (StringUtils.isEmpty(organizationName)) {
			return "The organization name must not be empty";
		}
		return null;
	}
}
