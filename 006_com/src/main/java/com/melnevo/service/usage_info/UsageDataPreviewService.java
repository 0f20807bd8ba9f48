/*
 * Handles an administrator's POST carrying reporting options and returns a preview of the usage
 * data that would be sent. The request body becomes a `UsageDataReportingOption`, which the
 * `UsageDataCollector` applies over the index layer of the service's storage layer. The resulting
 * text is pretty-printed as JSON and wrapped in a `UsageDataPreview` that also carries a fixed
 * target address. The steps run in order: permission check, method check, body parsing,
 * collection, formatting.
 */
package com.melnevo.service.usage_info;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.usage_data.UsageDataCollector;
import com.melnevo.index.usage_data.UsageDataReportingOption;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Shows a preview of the sent usage data.
 */
@ASolmeRioService(id = "usage-data-preview", scopes = {ESolmeRioServiceScope.GLOBAL}, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Shows a preview of the sent usage data.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Returns the preview of the usage data we collect.", returnValue = "UsageDataPreview")
public class UsageDataPreviewService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The administrative check comes first, so a caller without rights is rejected before the
		// body is parsed or any data is collected.
		getPermissions().checkAccessAdministrativeServices();
		// Only POST is accepted because the options arrive in the request body.
		query.checkMethod(EHttpMethod.POST);
		UsageDataReportingOption usageDataPreviewOptions = parseObjectFromHttp(query, UsageDataReportingOption.class);
		// A new collector is built for each request, and `collect` returns the collected data as a
		// string.
		String content = new UsageDataCollector(IndexLayer.of(getServiceInfo().getStorageLayer()))
				.collect(usageDataPreviewOptions);
		try {
			// The collected content is reformatted with pretty printing so the preview is
			// readable, then serialized together with the target address.
			return serializeObjectToHttp(new UsageDataPreview(JsonUtils.prettyPrintJSON(content)), query);
		} catch (SolmeRioException e) {
			// A formatting failure is reported as an internal service error rather than a client
			// error.
			throw new InternalServiceException("Failed to format JSON!", e);
		}
	}

	// Exported so the web UI's JavaScript side knows the shape of the preview object.
	@ExportToJavaScript
	public static class UsageDataPreview {

		/**
		 * Constant field, so every serialized preview carries the same target address.
		 */
		@JsonProperty("targetUrl")
		private final String targetUrl = "https://usage.reporting.example/";

		@JsonProperty("content")
		private final String content;

		public UsageDataPreview(String content) {
			this.content = content;
		}
	}
}
