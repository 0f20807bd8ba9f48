package com.melnevo.core.authenticate.saml;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.lib.commons.string.StringUtils;

/** Server multi-option describing a SAML identity provider that users can log in with. */
public class SamlAuthenticationOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name shown on the login page. */
	@JsonProperty("displayName")
	@AOptionFieldDescription(description = "The name of the login shown on the login page")
	public String displayName = "";

	/** The single sign-on URL of the identity provider. */
	@JsonProperty("identityProviderUrl")
	@AOptionFieldDescription(description = "The single sign-on URL of the SAML identity provider")
	public String identityProviderUrl = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		if (StringUtils.isEmpty(displayName)) {
			return "The display name must not be empty";
		}
		return null;
	}

	/** Returns the link that starts the login at the identity provider, or empty if none is configured. */
	public Optional<String> buildRedirectionLink() {
		if (StringUtils.isEmpty(identityProviderUrl)) {
			return Optional.empty();
		}
		return Optional.of(identityProviderUrl.trim());
	}
}
