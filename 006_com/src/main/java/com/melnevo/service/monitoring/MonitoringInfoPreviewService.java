/*
 * Builds the JSON that the monitoring upload trigger would send, using the service's storage
 * layer, and returns it pretty-printed for preview.
 */
package com.melnevo.service.monitoring;

import com.melnevo.index.monitoring.MonitoringDataUploadTrigger;

import javax.ws.rs.Path;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;

/** An endpoint to preview the data sent to the monitoring back-end. */
@Path("api/monitoring-info")
public class MonitoringInfoPreviewService extends ApiBase implements MonitoringInfoPreviewServiceApi {

	@Override
	public String getMonitoringPreview() throws StorageException {
		String plainJson = MonitoringDataUploadTrigger.buildMonitoringInfoJson(getServiceInfo().getStorageLayer());
		try {
			return JsonUtils.prettyPrintJSON(plainJson);
		} catch (SolmeRioException e) {
			// If pretty-printing fails, the unformatted JSON is returned instead, so the preview
			// still succeeds.
			return plainJson;
		}
	}
}
