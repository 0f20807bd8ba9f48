/*
 * Rewrites GitHub connector settings in two passes. migrate works on serialized project
 * configuration JSON and sets the "GitHub Server URL" option of each GitHub repository connector
 * and GitHub app-based issue tracker connector to a placeholder. replacePlaceHolderWithURL later
 * runs on a loaded ProjectConfiguration and swaps that placeholder for the server URL of the first
 * GitHub application found in the server options. The placeholder constant is the only state the
 * two passes share, so migrate must run first, and the second pass changes only connectors that
 * still carry the marker.
 */
package com.melnevo.index.migration;

import com.google.common.collect.Lists;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;

import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.ESsoAuthenticatorType;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class ProjectVersion27GitHubConnectorMigration {

    /**
     * Marker written by migrate and matched by exact string equality in replacePlaceHolderWithURL.
     */
    private static final String URL_PLACEHOLDER = "github.url.backup";

    /**
     * Accepts a serialized ProjectConfiguration and returns a serialized ProjectConfiguration after all connectors were migrated.
     */
    public static String migrate(String json) throws JsonSerializationException {
        ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json,
                ProjectConfigurationHolder.class);
        for (ConnectorConfiguration config : holder.connectors) {
            // Connectors are matched by readable type name, and a match gets its URL overwritten
            // whatever value it held before.
            if (Lists.newArrayList(ERepositoryConnector.GITHUB.getReadableName(),
                    EIssueTracker.GITHUB_APP_BASED.getReadableName()).contains(config.getType())) {
                config.setOptionValue("GitHub Server URL", URL_PLACEHOLDER);
            }
        }
        return JsonUtils.serializeToJSON(holder);
    }

    /**
     * After migrating the given project, all the project connectors with {@code URL_PLACEHOLDER} are going to be replaced with the first GitHubApplication URL
     */
    public static void replacePlaceHolderWithURL(ServerOptionIndex serverOptionIndex, ProjectConfiguration projectConfiguration) throws StorageException {
        List<GitHubApplicationDescription> applicationDescriptions = CollectionUtils
                .map(ServerOptionRegistry.getServerMultiOptionAll(ESsoAuthenticatorType.GITHUB.getOptionName(), serverOptionIndex).values(), appDescription -> (GitHubApplicationDescription) appDescription);
        // With no GitHub application configured, the method returns early and every marked
        // connector keeps the placeholder.
        if (applicationDescriptions.isEmpty()) {
            return;
        }
        // Only the first application's URL is used, even when several are configured.
        GitHubApplicationDescription applicationDescription = applicationDescriptions.get(0);
        List<ConnectorConfiguration> configurations = projectConfiguration
                .getConnectorsByName(EIssueTracker.GITHUB_APP_BASED.getReadableName());
        configurations.addAll(projectConfiguration.getConnectorsByName(ERepositoryConnector.GITHUB.getReadableName()));
        // Connectors of both GitHub types are checked, but only those still holding the exact
        // placeholder are changed, so a URL set by other means stays as it is.
        for (ConnectorConfiguration config : configurations) {
            if (URL_PLACEHOLDER.equals(config.getOptionValue("GitHub Server URL"))) {
                config.setOptionValue("GitHub Server URL", applicationDescription.serverUrl);
            }
        }
    }
}
