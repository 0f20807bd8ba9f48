package com.melnevo.index.repository.sap.abapsystem;

import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Helpers for projects that analyze the local repositories of SAP ABAP system connections. */
public class AbapProjectUtils {

	/** Directory of the ABAP repositories below the working directory, as named in their account's URI. */
	private static final String REPOSITORIES_DIRECTORY = AbapSystemDescription.OPTION_NAME + "/";

	/**
	 * Returns the ids of the SAP ABAP system connections whose repositories the project's connectors read: a
	 * connector's account points into the ABAP repositories directory, and the first path segment below it (from
	 * the account's URI, else from the connector's "Path suffix") is the configuration id.
	 */
	public static Set<String> resolveSapConfigurationIdsForProject(ExternalCredentialsIndex externalCredentialsIndex,
			MetaIndex metaIndex) throws StorageException {
		Set<String> configurationIds = new LinkedHashSet<>();
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		if (projectConfiguration == null) {
			return configurationIds;
		}
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			String account = connector.getOptionValue("Account");
			if (account == null) {
				continue;
			}
			ExternalCredentials credentials = externalCredentialsIndex.getExternalCredentials(account);
			if (credentials == null || credentials.uri == null || !credentials.uri.contains(REPOSITORIES_DIRECTORY)) {
				continue;
			}
			String path = credentials.uri.substring(
					credentials.uri.lastIndexOf(REPOSITORIES_DIRECTORY) + REPOSITORIES_DIRECTORY.length()) + "/"
					+ StringUtils.defaultIfNullOrEmpty(connector.getOptionValue("Path suffix"), "");
			String configurationId = path.replaceAll("^/+", "").split("/")[0];
			if (!configurationId.isEmpty()) {
				configurationIds.add(configurationId);
			}
		}
		return configurationIds;
	}
}
