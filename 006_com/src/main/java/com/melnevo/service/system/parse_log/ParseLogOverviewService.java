/*
 * Builds a list with one entry per visible project that records whether its parse log index holds
 * any entries. Project names or aliases are resolved through the global project index. Each
 * project's own storage partition is then opened to query its parse log. A project whose storage
 * fails is logged and left out, and the remaining projects are still processed. The collected list
 * is serialized as the HTTP result.
 */
package com.melnevo.service.system.parse_log;

import com.melnevo.index.parse_log.ParseLogIndex;

import java.util.ArrayList;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service that provides the information for every project if there have been any scanner or parser problems.
 */
@ASolmeRioService(id = ParseLogOverviewService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that provides the information for every project if there have been any scanner or parser problems.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Returns a list with ParseLogOverviewEntry objects.", description = "List of every projects with a boolean, that signals if there have been problems.")
public class ParseLogOverviewService extends SolmeRioServiceBase {

	/**
	 * Used as the service id in the ASolmeRioService annotation.
	 */
	public static final String SERVICE_NAME = "parse-log-overview";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check comes first, so no index is opened before it.
		getPermissions().checkViewSystemStatus();

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		ArrayList<ParseLogOverviewEntry> overview = new ArrayList<ParseLogOverviewEntry>();
		// Visible entries may be aliases, so each one is resolved to its project info before
		// storage is opened.
		for (String projectOrAlias : getVisibleProjectsWithAliasResolution()) {
			ProjectInfo projectInfo = projectIndex.resolveProject(projectOrAlias);
			try {
				SchemaAwareStorageSystem projectPartition = getServiceInfo().getStorageLayer()
						.openProjectStorageSystem(projectInfo.getId());
				ParseLogIndex parseLogIndex = projectPartition.openProjectIndex(ParseLogIndex.class, null);
				// The boolean is true when the project's parse log index has any entries.
				ParseLogOverviewEntry entry = new ParseLogOverviewEntry(projectInfo.getName(), projectInfo.getId(),
						projectInfo.getAlias(), parseLogIndex.hasEntries());
				overview.add(entry);
			} catch (StorageException e) {
				// Catching per project keeps one failing project from aborting the whole overview,
				// but that project is then missing from the result.
				getLogger().error("Error obtaining information for project " + projectOrAlias + ": " + e.getMessage(),
						e);
			}
		}
		return serializeObjectToHttp(overview, query);
	}
}
