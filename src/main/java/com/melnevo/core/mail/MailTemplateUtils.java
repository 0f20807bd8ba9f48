package com.melnevo.core.mail;

import java.util.Collections;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/** Creates and sends the mails that are based on fixed templates. */
public class MailTemplateUtils {

	/** Subject of the welcome mail. */
	private static final String WELCOME_SUBJECT = "Welcome to Melnevo";

	/**
	 * Sends the welcome mail with the login data to a newly registered user. Returns whether the mail was sent;
	 * failures are logged.
	 */
	public static boolean sendWelcomeMail(User user, String password, SchemaAwareStorageSystem globalStorageSystem,
			ILogger logger, String serverUrl, String supportMail) {
		if (StringUtils.isEmpty(user.getEmailAddress())) {
			logger.error("Cannot send welcome mail to user " + user.getUsername() + " without e-mail address.");
			return false;
		}
		try {
			SmtpServerOptions mailOptions = MailUtils.getMailOptions(globalStorageSystem);
			if (mailOptions == null || StringUtils.isEmpty(mailOptions.host)) {
				logger.error("Cannot send welcome mail: no mail server configured.");
				return false;
			}
			new MailUtils(mailOptions).sendHtmlMail(Collections.singletonList(user.getEmailAddress()),
					WELCOME_SUBJECT, createWelcomeMail(user, password, serverUrl, supportMail), globalStorageSystem);
			return true;
		} catch (StorageException | MailUtils.MailException e) {
			logger.error("Sending the welcome mail to " + user.getUsername() + " failed: " + e.getMessage(), e);
			return false;
		}
	}

	/** Creates the HTML content of the welcome mail. */
	private static String createWelcomeMail(User user, String password, String serverUrl, String supportMail) {
		return "<html><body>" //
				+ "<p>Hello " + escape(user.getFullName()) + ",</p>" //
				+ "<p>welcome to Melnevo! You can log in at <a href=\"" + escape(serverUrl) + "\">"
				+ escape(serverUrl) + "</a> with the following data:</p>" //
				+ "<p>User name: <b>" + escape(user.getUsername()) + "</b><br>" //
				+ "Password: <b>" + escape(password) + "</b></p>" //
				+ "<p>Please change your password after your first login.</p>" //
				+ "<p>If you have any questions, contact us at <a href=\"mailto:" + escape(supportMail) + "\">"
				+ escape(supportMail) + "</a>.</p>" //
				+ "</body></html>";
	}

	/** Escapes the given text for HTML. */
	private static String escape(String text) {
		return StringUtils.emptyIfNull(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
