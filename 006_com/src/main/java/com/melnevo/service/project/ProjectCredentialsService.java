/*
 * Answers an administrative POST whose body is a comma-separated list of project names. For each
 * project it reports which account identifiers the connectors use, building a map from each
 * identifier to the project names that use it. Projects that are unknown, being deleted or being
 * re-analyzed are skipped and flagged, and so are projects the caller may not view.
 */
package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

@ASolmeRioService(id = "get-project-credentials-usage", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Returns the names of credentials that are assigned to a given Melnevo project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "ExternalCredentialsUsageInfo", description = "Returns the mapping from projects to used credentials.")
public class ProjectCredentialsService extends SolmeRioServiceBase {
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException, UnauthorizedException {
		// The administrative access check runs before the method check, so an unauthorized caller
		// is rejected whatever method it uses.
		getPermissions().checkAccessAdministrativeServices();
		query.checkMethod(EHttpMethod.POST);

		ExternalCredentialsUsageInfo result = new ExternalCredentialsUsageInfo();
		// The decoded body string drives the whole result, and an empty body gives an empty map
		// with both flags false.
		fillResult(getQueryString(query), result);

		return serializeObjectToHttp(result, query);
	}

	private String getQueryString(HttpQuery query) {
		// The cleaned POST content is URL-decoded as UTF-8, and if decoding fails the cleaned,
		// undecoded string is used.
		String queryString = HttpRequestUtils.cleanHTTPPostContent(query.getContent());
		try {
			queryString = URLDecoder.decode(queryString, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			getLogger().error("Could not decode POSTed content.", uee);
		}
		return queryString;
	}

	private void fillResult(String query, ExternalCredentialsUsageInfo result) throws StorageException {
		if (query.isEmpty()) {
			return;
		}

		// The list is split on commas with no trimming, so "a, b" yields "a" and " b".
		List<String> projects = Arrays.asList(query.split(","));

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		// Entries are matched to names by position, so the i-th entry belongs to the i-th name.
		List<ProjectInfo> projectEntries = projectIndex.getValues(projects);
		for (int i = 0; i < projects.size(); i++) {
			String project = projects.get(i);
			ProjectInfo projectEntry = projectEntries.get(i);

			// A name with no entry is reported under the re-analysis flag rather than as unknown.
			if (projectEntry == null || projectEntry.isDeletingOrReanalyzing()) {
				result.hadProjectsInReanalysisState = true;
			} else if (!getPermissions().userHasProjectPermission(project, EProjectPermission.VIEW)) {
				result.projectsMissingBecauseOfPermissions = true;
			} else {
				// The configuration is loaded under the resolved id, but the map records the name
				// exactly as it was sent, alias or not.
				ProjectConfiguration projectConfig = ProjectCreationService
						.retrieveProjectConfig(projectIndex.resolveAlias(project), getServiceInfo().getStorageLayer());
				for (String accountIdentifier : extractAccountIdentifiers(projectConfig)) {
					result.credentialToProjects.computeIfAbsent(accountIdentifier, (x) -> new ArrayList<>())
							.add(project);
				}
			}
		}
	}

	private static List<String> extractAccountIdentifiers(ProjectConfiguration projectConfig) {
		Set<String> accountIdentifiers = new HashSet<>();
		for (ConnectorConfiguration connector : projectConfig.getConnectors()) {
			// Only the "Account" option is read, so connectors without it add nothing, and the set
			// keeps each identifier once per project.
			String accountIdentifier = connector.getOptionValue("Account");
			if (accountIdentifier != null) {
				accountIdentifiers.add(accountIdentifier);
			}
		}
		return new ArrayList<>(accountIdentifiers);
	}

	/**
	 * Response object for the method to determine which credentials are used in
	 * which project.
	 */
	@ExportToJavaScript
	public static class ExternalCredentialsUsageInfo {
		/** Indicates whether projects were omitted in the result. */
		@JsonProperty("projectsMissingBecauseOfPermissions")
		private boolean projectsMissingBecauseOfPermissions;

		/** Indicates if projects had been in reanalysis state. */
		@JsonProperty("hadProjectsInReanalysisState")
		private boolean hadProjectsInReanalysisState;

		/**
		 * The actual result: The mapping from all credentials (account IDs) used in the
		 * given projects to the projects they occur in.
		 */
		@JsonProperty("credentialToProjects")
		private final Map<String, List<String>> credentialToProjects = new HashMap<>();
	}
}
