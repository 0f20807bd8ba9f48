package com.melnevo.index.usage_data;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Helpers for collecting information about the instance (such as
 * {@link UsageData}) and sending it to the vendor.
 */
public class InstanceInformationCollectionUtils {

	/** Name of the JSON property holding the checksum. */
	public static final String CHECKSUM_PROPERTY = "checksum";

	/** Timeout for connecting and for the request. */
	private static final Duration TIMEOUT = Duration.ofMinutes(1);

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Inserts a checksum into the given JSON object. The checksum is the SHA-256
	 * hex digest of the given JSON text without leading and trailing whitespace
	 * and is added as first property
	 * {@value #CHECKSUM_PROPERTY}. The receiver can verify it by removing the
	 * property again.
	 *
	 * @throws IllegalArgumentException if the text is not a JSON object
	 */
	public static String insertCheckSum(String json) {
		String trimmed = json.trim();
		if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
			throw new IllegalArgumentException("Expected a JSON object, but got: " + json);
		}
		String checksumProperty = "\"" + CHECKSUM_PROPERTY + "\":\"" + Digester.createSHA256Digest(trimmed) + "\"";
		String body = trimmed.substring(1, trimmed.length() - 1);
		if (body.isBlank()) {
			return "{" + checksumProperty + "}";
		}
		return "{" + checksumProperty + "," + body + "}";
	}

	/**
	 * Sends the JSON text by HTTP POST to the target URL. Failures are logged and
	 * not thrown, as sending this information must never disturb the instance.
	 *
	 * @param description describes the data for log messages, e.g. "usage info"
	 */
	public static void sendJsonData(String json, String description, String targetUrl) {
		HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
		HttpRequest request = HttpRequest.newBuilder(URI.create(targetUrl)).timeout(TIMEOUT)
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build();
		try {
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() >= 300) {
				LOGGER.warn("Sending " + description + " to " + targetUrl + " failed with status "
						+ response.statusCode() + ": " + response.body());
			}
		} catch (IOException e) {
			LOGGER.warn("Could not send " + description + " to " + targetUrl + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			LOGGER.warn("Interrupted while sending " + description + " to " + targetUrl, e);
		}
	}
}
