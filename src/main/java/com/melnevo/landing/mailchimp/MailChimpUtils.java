/*
 * Subscribes an e-mail address to a MailChimp list through the 2.0 subscribe call. It takes the
 * data center from the API key, builds a JSON body with one grouping and its group names, and
 * posts the body to the data center's host. Any non-2xx reply becomes an IOException.
 */
package com.melnevo.landing.mailchimp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/** Subscribes users to MailChimp mailing lists. */
public class MailChimpUtils {

	/**
	 * Subscribes the given e-mail address to the given list, joining the groups of the given grouping. The API key
	 * ends with the data center of the account (e.g. "...-us1").
	 * 
	 * @throws IOException
	 *             if the request fails.
	 */
	public static void subscribeUser(String apiKey, String listId, String emailAddress, MailChimpGrouping grouping)
			throws IOException {
		// The data center is the text after the last hyphen: "abc-us1" gives "us1". A key with no
		// hyphen fails here, before any request is sent.
		int dataCenterSeparator = apiKey.lastIndexOf('-');
		if (dataCenterSeparator < 0) {
			throw new IOException("Invalid MailChimp API key: the data center suffix is missing.");
		}
		String dataCenter = apiKey.substring(dataCenterSeparator + 1);

		JsonObject email = new JsonObject();
		email.addProperty("email", emailAddress);
		JsonArray groups = new JsonArray();
		grouping.getGroups().forEach(groups::add);
		JsonObject groupingJson = new JsonObject();
		groupingJson.addProperty("id", grouping.getId());
		groupingJson.add("groups", groups);
		JsonArray groupings = new JsonArray();
		groupings.add(groupingJson);
		JsonObject mergeVars = new JsonObject();
		mergeVars.add("groupings", groupings);
		JsonObject request = new JsonObject();
		request.addProperty("apikey", apiKey);
		request.addProperty("id", listId);
		request.add("email", email);
		request.add("merge_vars", mergeVars);
		// With both flags set, new subscribers must confirm by e-mail, and addresses already on
		// the list are updated.
		request.addProperty("double_optin", true);
		request.addProperty("update_existing", true);

		HttpPost post = new HttpPost("https://" + dataCenter + ".api.mailchimp.com/2.0/lists/subscribe.json");
		post.setEntity(new StringEntity(request.toString(), ContentType.APPLICATION_JSON));
		// useSystemProperties makes the client use JVM settings such as proxies. The try block
		// closes the client after the single call.
		try (CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build()) {
			HttpResponse response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			// Status 299 still passes and 300 fails. The message carries the status line and, if
			// there is a body, its UTF-8 text.
			if (statusCode < 200 || statusCode >= 300) {
				String body = "";
				if (response.getEntity() != null) {
					body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
				}
				throw new IOException("MailChimp subscription failed with " + response.getStatusLine() + ": " + body);
			}
		}
	}
}
