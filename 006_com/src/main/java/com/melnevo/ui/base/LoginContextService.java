/*
 * Serves a GET endpoint, reachable without login, that builds the login page's context. It reads
 * the administrator contact from global storage and collects external logins from the server
 * option index, with SAML entries first and then an optional GitHub entry. If the static decorator
 * is set, it also asks it for a page decoration. Storage failures while collecting external logins
 * are logged and the entries gathered so far are kept, while failures reading the contact or the
 * decoration propagate to the caller.
 */
package com.melnevo.ui.base;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.saml.SamlAuthenticationOption;
import com.melnevo.ui.login.ILoginPageDecorator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.index.option.AdminContactUrlOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/** REST service that provides the required context information for the login page. */
@ServiceType(EServiceType.WEB_UI)
@Path("api/context/login")
public class LoginContextService extends ApiBase {

	/** Placeholder for the target URL in the GitHub login URL. */
	@SuppressWarnings("SpellCheckingInspection")
	private static final String TARGET_PLACEHOLDER = "#TARGET#";

	/** Decorator providing the possibility to decorate the login page. */
	public static ILoginPageDecorator DECORATOR = null;

	@GET
	@RequiresNoLogin
	public LoginContext getLoginContext() throws StorageException {
		// Stays null unless a decorator has been assigned to the public static field, so by
		// default the context carries no decoration.
		ILoginPageDecorator.LoginPageDecoration decoration = null;
		if (DECORATOR != null) {
			decoration = DECORATOR.provideDecoration(info.getGlobalStorageSystem());
		}

		return new LoginContext(getAdminContact(), getExternalLogins(), decoration);
	}

	private String getAdminContact() throws StorageException {
		// A missing contact becomes an empty string, so this field of the context is not null.
		return StringUtils.emptyIfNull(AdminContactUrlOption.getAdministratorContactInformation(
				info.getGlobalStorageSystem()));
	}

	/** Returns information about all external login options available. */
	private List<LoginContext.ExternalLogin> getExternalLogins() {
		List<LoginContext.ExternalLogin> externalLogins = new ArrayList<>();
		try {
			ServerOptionIndex optionIndex = info.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class,
					null);

			externalLogins.addAll(getSamlLogins(optionIndex));
			getGitHubLogin(optionIndex).ifPresent(externalLogins::add);
		} catch (StorageException e) {
			info.getLogger().warn("Storage issues while displaying login page: " + e.getMessage(), e);
		}
		return externalLogins;
	}

	private static Optional<LoginContext.ExternalLogin> getGitHubLogin(ServerOptionIndex optionIndex)
			throws StorageException {
		GitHubApplicationDescription applicationDescription = GitHubUtils.loadConfiguredApplication(optionIndex, null);

		// An entry is offered only when a GitHub application is configured and flagged for single
		// sign-on. Otherwise the result is empty.
		if (applicationDescription != null && applicationDescription.useForSso) {
			// The link is built around the literal placeholder token, not a concrete target URL,
			// so the actual target is not fixed here.
			return Optional.of(new LoginContext.ExternalLogin("Login with GitHub", "github",
					applicationDescription.buildRedirectionLink(TARGET_PLACEHOLDER)));
		}
		return Optional.empty();
	}

	private static List<LoginContext.ExternalLogin> getSamlLogins(ServerOptionIndex optionIndex)
			throws StorageException {
		Map<String, IOption> options = ServerOptionRegistry.getInstance().getServerMultiOptionAll(
				"auth.saml", optionIndex);

		List<LoginContext.ExternalLogin> logins = new ArrayList<>();
		for (IOption value : options.values()) {
			// Every option registered under the auth.saml key is expected to be a
			// SamlAuthenticationOption, and checkedCast enforces that type.
			SamlAuthenticationOption samlOption = CCSMAssert.checkedCast(value, SamlAuthenticationOption.class);
			// Options without a redirection link are skipped, so a configured but incomplete SAML
			// option yields no entry. Added entries use the display name and no icon.
			samlOption.buildRedirectionLink()
					.ifPresent(url -> logins.add(new LoginContext.ExternalLogin(samlOption.displayName, url)));
		}
		return logins;
	}
}
