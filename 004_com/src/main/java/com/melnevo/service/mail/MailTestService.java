/*
 * Sends a test HTML mail to the current user's own address and reports the outcome as text.
 * process runs a chain of checks: the permission to edit server options, a non-empty user address
 * containing '@', stored SMTP options with a host, and mail notifications switched on. Each failed
 * check returns a text naming the problem instead of sending. Only when every check passes is a
 * MailUtils built from the SMTP options and the mail sent. A MailException is logged and its text
 * returned, and success yields the standard success result.
 */
package com.melnevo.service.mail;

import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.mail.SmtpServerOptions;

import java.util.Collections;

import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The service has global scope, so it is not bound to a project.
 */
@ASolmeRioService(id = "test-mail-settings", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "This service allows to test sending of e-mails."
		+ " This will attempt to send an e-mail to the e-mail address of the current user"
		+ " and will provide details on any problems in the returned text.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A text describing success or problems.", description = "Requests the test mail to be sent.")
public class MailTestService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The test exercises the server-wide mail settings, so it needs the same permission as
		// editing them.
		getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS);

		String emailAddress = getUser().getEmailAddress();
		if (StringUtils.isEmpty(emailAddress)) {
			return createTextResult("The e-mail address of the current user is not configured!");
		}

		// This is only a rough plausibility test: "admin" is rejected, while "a@b" passes and is
		// left to the mail server.
		if (!emailAddress.contains("@")) {
			return createTextResult("The e-mail address of the current user is invalid: " + emailAddress);
		}

		SmtpServerOptions options = MailUtils.getMailOptions(getGlobalStorageSystem());
		// Missing options and an empty host are reported the same way, before anything touches the
		// network.
		if ((options == null) || StringUtils.isEmpty(options.host)) {
			return createTextResult("No mail server configured. Please configure the server in the Mail Server Settings.");
		}

		MailNotificationOption mailNotificationOption = MailUtils
				.getNotificationOption(IndexUtils.openServerOptionIndex(getGlobalStorageSystem()));

		// Even with a valid server configuration, disabled notifications stop the test, so the
		// user gets a warning rather than a silent non-delivery.
		if (!mailNotificationOption.isMailsActivated) {
			return createTextResult("Warning: Mail notifications are disabled, no email can be sent. Check 'Mail Notification Settings'!");
		}

		MailUtils mailUtils = new MailUtils(options);

		try {
			mailUtils.sendHtmlMail(Collections.singletonList(emailAddress), "Melnevo Test Mail",
					"If you received this e-mail, <b>Melnevo's</b> mail support is configured correctly.",
					getGlobalStorageSystem());
			return createSuccessResult();
		} catch (MailUtils.MailException e) {
			getLogger().error(e);
			return createTextResult("Sending of e-mail failed: " + e.toString());
		}
	}
}
