package com.melnevo.core.mail;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.lib.commons.string.StringUtils;

/** Server option describing the SMTP server used for sending mails. */
public class SmtpServerOptions implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the option. */
	public static final String OPTION_NAME = "mail.smtp";

	/** The host of the SMTP server. Empty if no server is configured. */
	@JsonProperty("host")
	@AOptionFieldDescription(description = "The host name of the SMTP server")
	public String host = "";

	/** The port of the SMTP server. */
	@JsonProperty("port")
	@AOptionFieldDescription(description = "The port of the SMTP server")
	public int port = 25;

	/** The user for authenticating at the server. Empty for no authentication. */
	@JsonProperty("username")
	@AOptionFieldDescription(description = "The user for authenticating at the SMTP server (empty for none)")
	public String username = "";

	/** The password of the user. */
	@JsonProperty("password")
	@AOptionFieldDescription(description = "The password of the user")
	public String password = "";

	/** The sender address of the mails. */
	@JsonProperty("sender")
	@AOptionFieldDescription(description = "The sender address of the mails")
	public String sender = "";

	/** Whether the connection is encrypted with STARTTLS. */
	@JsonProperty("useStartTls")
	@AOptionFieldDescription(description = "Whether to encrypt the connection via STARTTLS")
	public boolean useStartTls = false;

	/** Whether the connection is encrypted with SSL/TLS from the start (usually port 465). */
	@JsonProperty("useSsl")
	@AOptionFieldDescription(description = "Whether to connect via SSL/TLS (usually port 465)")
	public boolean useSsl = false;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		if (port <= 0 || port > 65535) {
			return "Invalid port: " + port;
		}
		if (!StringUtils.isEmpty(host) && (StringUtils.isEmpty(sender) || !sender.contains("@"))) {
			return "A valid sender address is required";
		}
		if (useSsl && useStartTls) {
			return "Use either SSL or STARTTLS";
		}
		return null;
	}
}
