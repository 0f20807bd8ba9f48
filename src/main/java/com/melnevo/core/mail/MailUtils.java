package com.melnevo.core.mail;

import com.melnevo.core.options.BaseUrlOption;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Sends HTML mails via the configured SMTP server. */
public class MailUtils {

	/** Timeout for connecting and reading in milliseconds. */
	private static final int TIMEOUT_MILLIS = 30_000;

	/** Line length of base64 encoded content. */
	private static final int BASE64_LINE_LENGTH = 76;

	/** Pattern for relative links in HTML content. */
	private static final Pattern RELATIVE_LINK_PATTERN = Pattern.compile("href=\"(?![a-zA-Z][a-zA-Z0-9+.-]*:|#|/)");

	/** The SMTP server settings. */
	private final SmtpServerOptions options;

	/** Constructor. */
	public MailUtils(SmtpServerOptions options) {
		this.options = options;
	}

	/** Returns the configured SMTP server settings, or <code>null</code> if none are configured. */
	public static SmtpServerOptions getMailOptions(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(SmtpServerOptions.OPTION_NAME,
				SmtpServerOptions.class, IndexUtils.openServerOptionIndex(globalStorageSystem));
	}

	/** Returns the mail notification settings (the defaults if none are stored). */
	public static MailNotificationOption getNotificationOption(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		MailNotificationOption option = ServerOptionRegistry.getInstance()
				.getServerOption(MailNotificationOption.OPTION_NAME, MailNotificationOption.class, serverOptionIndex);
		if (option == null) {
			return new MailNotificationOption();
		}
		return option;
	}

	/**
	 * Sends a mail with the given HTML content to the given recipients. Relative links in the content are made
	 * absolute with the base URL configured in the given global storage system.
	 * 
	 * @throws MailException
	 *             if the mail could not be sent.
	 */
	public void sendHtmlMail(List<String> recipients, String subject, String htmlContent,
			SchemaAwareStorageSystem globalStorageSystem) throws MailException {
		if (recipients.isEmpty()) {
			return;
		}
		String content = htmlContent;
		try {
			String baseUrl = BaseUrlOption.getBaseUrl(globalStorageSystem);
			if (baseUrl != null) {
				content = RELATIVE_LINK_PATTERN.matcher(content).replaceAll(Matcher.quoteReplacement("href=\"" + baseUrl));
			}
		} catch (StorageException e) {
			throw new MailException("Could not read the base URL: " + e.getMessage(), e);
		}
		try {
			send(recipients, subject, content);
		} catch (IOException e) {
			throw new MailException("Sending mail via " + options.host + " failed: " + e.getMessage(), e);
		}
	}

	/** Talks SMTP to the server to deliver the mail. */
	private void send(List<String> recipients, String subject, String htmlContent) throws IOException, MailException {
		Socket socket;
		if (options.useSsl) {
			socket = SSLSocketFactory.getDefault().createSocket();
			enableHostnameVerification((SSLSocket) socket);
		} else {
			socket = new Socket();
		}
		socket.connect(new InetSocketAddress(options.host, options.port), TIMEOUT_MILLIS);
		socket.setSoTimeout(TIMEOUT_MILLIS);
		try {
			SmtpSession session = new SmtpSession(socket);
			session.expect(220);
			String localHost = InetAddress.getLocalHost().getHostName();
			session.command("EHLO " + localHost, 250);
			if (options.useStartTls) {
				session.command("STARTTLS", 220);
				SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
						.createSocket(socket, options.host, options.port, true);
				enableHostnameVerification(sslSocket);
				sslSocket.startHandshake();
				socket = sslSocket;
				session = new SmtpSession(sslSocket);
				session.command("EHLO " + localHost, 250);
			}
			if (!StringUtils.isEmpty(options.username)) {
				session.command("AUTH LOGIN", 334);
				session.command(base64(options.username), 334);
				session.command(base64(options.password), 235);
			}
			session.command("MAIL FROM:<" + options.sender + ">", 250);
			for (String recipient : recipients) {
				session.command("RCPT TO:<" + recipient + ">", 250, 251);
			}
			session.command("DATA", 354);
			session.write(createMessage(recipients, subject, htmlContent));
			session.command(".", 250);
			session.command("QUIT", 221);
		} finally {
			socket.close();
		}
	}

	/** Makes the TLS handshake check that the server certificate matches the host name. */
	private static void enableHostnameVerification(SSLSocket sslSocket) {
		SSLParameters parameters = sslSocket.getSSLParameters();
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(parameters);
	}

	/** Creates the message (headers and base64 encoded HTML body). */
	private String createMessage(List<String> recipients, String subject, String htmlContent) {
		StringBuilder message = new StringBuilder();
		message.append("From: ").append(options.sender).append("\r\n");
		message.append("To: ").append(String.join(", ", recipients)).append("\r\n");
		message.append("Subject: =?UTF-8?B?").append(base64(subject)).append("?=\r\n");
		message.append("MIME-Version: 1.0\r\n");
		message.append("Content-Type: text/html; charset=UTF-8\r\n");
		message.append("Content-Transfer-Encoding: base64\r\n\r\n");
		String body = base64(htmlContent);
		for (int i = 0; i < body.length(); i += BASE64_LINE_LENGTH) {
			message.append(body, i, Math.min(body.length(), i + BASE64_LINE_LENGTH)).append("\r\n");
		}
		return message.toString();
	}

	/** Base64 encodes the given text (UTF-8). */
	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** A conversation with an SMTP server on a socket. */
	private static class SmtpSession {

		/** Reader for the replies. */
		private final BufferedReader reader;

		/** Stream for the commands. */
		private final OutputStream output;

		/** Constructor. */
		private SmtpSession(Socket socket) throws IOException {
			this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			this.output = socket.getOutputStream();
		}

		/** Sends the given command and checks that the reply has one of the expected codes. */
		private void command(String command, int... expectedCodes) throws IOException, MailException {
			write(command + "\r\n");
			expect(expectedCodes);
		}

		/** Writes the given text. */
		private void write(String text) throws IOException {
			output.write(text.getBytes(StandardCharsets.UTF_8));
			output.flush();
		}

		/** Reads a (possibly multi-line) reply and checks its code. */
		private void expect(int... expectedCodes) throws IOException, MailException {
			String line;
			StringBuilder reply = new StringBuilder();
			do {
				line = reader.readLine();
				if (line == null || line.length() < 3) {
					throw new MailException("Unexpected end of SMTP reply: " + reply);
				}
				reply.append(line).append('\n');
			} while (line.length() > 3 && line.charAt(3) == '-');
			int code;
			try {
				code = Integer.parseInt(line.substring(0, 3));
			} catch (NumberFormatException e) {
				throw new MailException("Invalid SMTP reply: " + reply);
			}
			for (int expectedCode : expectedCodes) {
				if (code == expectedCode) {
					return;
				}
			}
			throw new MailException("SMTP server replied: " + reply.toString().trim());
		}
	}

	/** Thrown if a mail could not be sent. */
	public static class MailException extends Exception {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public MailException(String message) {
			super(message);
		}

		/** Constructor. */
		public MailException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
