package com.melnevo.landing.registration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;

/** Server option for the self-registration of users on the landing page. */
public class RegistrationOptions implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Whether users can register themselves. */
	@JsonProperty("enabled")
	@AOptionFieldDescription(description = "Whether users can register themselves")
	public boolean enabled = false;

	/** The API key for subscribing registered users to the newsletter. */
	@JsonProperty("mailChimpApiKey")
	@AOptionFieldDescription(description = "The MailChimp API key used for newsletter subscriptions")
	public String mailChimpApiKey = "";

	/** The groups that registered users join, separated by commas or line breaks. */
	@JsonProperty("groups")
	@AOptionFieldDescription(description = "The groups that registered users join (comma separated)")
	public String groups = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		return null;
	}

	/** Returns the names of the groups that registered users join. */
	public List<String> getGroups() {
		List<String> result = new ArrayList<>();
		if (groups == null) {
			return result;
		}
		for (String group : groups.split("[,\\n]")) {
			if (!group.trim().isEmpty()) {
				result.add(group.trim());
			}
		}
		return result;
	}
}
