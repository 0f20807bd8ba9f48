package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Extended FindingBlacklistInfo data, that contains the user that added the
 * finding to the blacklist as full {@link User}
 */
@ExportToJavaScript
public class UserResolvedFindingBlacklistInfo extends FindingBlacklistInfo {

	private static final long serialVersionUID = 1L;

	/** The user that created the blacklist entry. */
	@JsonProperty("resolvedUser")
	private final User resolvedUser;

	/**
	 * Creates a UserResolvedFindingBlacklistInfo from a {@link FindingBlacklistInfo}
	 * and a {@link UserAliasLookup} that will load the blacklisting user from
	 * Melnevo's user storage
	 */
	public UserResolvedFindingBlacklistInfo(FindingBlacklistInfo info, UserAliasLookup userAliasLookup) {
		super(info);
		// getUser() is read only after super(info) has copied the data. The full user is resolved
		// once here, so later changes to that user are not reflected in this object.
		this.resolvedUser = userAliasLookup.resolveUserAndSanitize(getUser());
	}

}
