/*
 * Runs on the schedule set in the usage data reporting option: it collects usage data as JSON
 * according to that option and sends it with an HTTP PUT to TARGET_URL. Nothing is sent when no
 * option triggered the run, sending is switched off or shadow mode is on in the global partition.
 * Upload failures are logged, not thrown.
 */
package com.melnevo.index.usage_data;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public class UsageDataUploadTrigger extends OptionScheduledTriggerBase {

	/** URL where usage data is sent */
	public static final String TARGET_URL = "https://usage.example/";

	/**
	 * Appended to both upload error messages.
	 */
	private static final String ERROR_SUFFIX = "\nMaybe the outbound connection to " + TARGET_URL + " is not " +
			"allowed? You can disable this feature in the server settings.";

	@Override
	public void execute() throws StorageException {
		UsageDataReportingOption option = getTriggeringOption(UsageDataReportingOption.class);
		SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		if (option == null || !option.sendUsageInfo || ShadowModeOption.isShadowModeEnabled(globalStorageSystem)) {
			return;
		}

		String usageInfoJson = new UsageDataCollector(indexLayer).collect(option);
		// try-with-resources closes the client even when the PUT fails.
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
			HttpPut put = new HttpPut(TARGET_URL);
			put.setEntity(new StringEntity(usageInfoJson, ContentType.APPLICATION_JSON));
			HttpResponse response = client.execute(put);
			// Only status 200 counts as success, so any other code, including other 2xx codes, is
			// logged as an error.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				getLogger().error("Failed to upload usage info: " + response.getStatusLine().toString() + ERROR_SUFFIX);
			}
		} catch (IOException e) {
			getLogger().error("Failed to upload usage info: " + e.getMessage() + ERROR_SUFFIX, e);
		}
	}
}
