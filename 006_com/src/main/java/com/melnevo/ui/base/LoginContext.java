/*
 * Carries the login page's data as fixed JSON properties: an administrator contact string, the
 * external login entries to offer, and an optional page decoration. Each nested entry describes
 * one external login by name, optional icon and target URL.
 */
package com.melnevo.ui.base;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.ui.login.ILoginPageDecorator;

import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Provides login infos to the login page. */
@ExportToJavaScript
public class LoginContext {

	@JsonProperty("adminContact")
	private final String adminContact;

	@JsonProperty("externalLogins")
	private final List<ExternalLogin> externalLogins;

	/**
	 * Null when no decoration is supplied, and the annotation marks that case for consumers.
	 */
	@JsonProperty("decoration")
	@Nullable
	private final ILoginPageDecorator.LoginPageDecoration decoration;

	public LoginContext(
		String adminContact,
		List<ExternalLogin> externalLogins, ILoginPageDecorator.LoginPageDecoration decoration
	) {
		this.adminContact = adminContact;
		this.externalLogins = externalLogins;
        this.decoration = decoration;
    }

	/** Data about how external logins are displayed. */
	@ExportToJavaScript
	static class ExternalLogin {

		@JsonProperty("name")
		private final String name;

		@JsonProperty("icon")
		private final String icon;

		@JsonProperty("url")
		private final String url;

		/**
		 * Used for entries without an icon, so the icon field is then null.
		 */
		public ExternalLogin(String name, String url) {
			this(name, null, url);
		}

		public ExternalLogin(String name, String icon, String url) {
			this.name = name;
			this.icon = icon;
			this.url = url;
		}
	}

}
