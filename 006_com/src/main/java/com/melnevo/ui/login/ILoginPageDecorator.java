package com.melnevo.ui.login;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A decorator interface for additional options for the login page or landing
 * page.
 */
public interface ILoginPageDecorator {

	/** Provides all information needed for the decoration of the login page. */
	LoginPageDecoration provideDecoration(SchemaAwareStorageSystem projectStorageSystem);

	/** Decoration content for the login page. */
	@ExportToJavaScript
	public static class LoginPageDecoration {

		/** Shown above the login form. */
		@JsonProperty("leadText")
		private final String leadText;
		/** The text on the link above the login form. */
		@JsonProperty("linkText")
		private final String linkText;
		/** The URL to the site that provides additional information. */
		@JsonProperty("linkUrl")
		private final String linkUrl;

		public LoginPageDecoration(String leadText, String linkText, String linkUrl) {
			this.leadText = leadText;
			this.linkText = linkText;
			this.linkUrl = linkUrl;
		}
	}
}
