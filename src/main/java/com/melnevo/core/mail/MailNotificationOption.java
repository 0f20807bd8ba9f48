package com.melnevo.core.mail;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;

/** Server option that switches the mail notifications of the instance on or off. */
public class MailNotificationOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the option. */
	public static final String OPTION_NAME = "mail.notifications";

	/** Whether mail notifications are sent. */
	@JsonProperty("isMailsActivated")
	@AOptionFieldDescription(description = "Whether mail notifications are sent")
	public boolean isMailsActivated = true;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		return null;
	}
}
