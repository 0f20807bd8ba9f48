/*
 * Migrates serialized project configuration JSON by folding Bitbucket Server's "Vote as build
 * status" option into "Enable Voting for Findings". migrate deserializes the holder, passes each
 * connector through migrateConnectorConfiguration in place and serializes the result again.
 * Connectors of other types come back unchanged.
 */
package com.melnevo.index.migration;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

public class ProjectVersion31BitbucketServerVotingOption {

    private static final String GENERAL_VOTE_OPTION_NAME = "Enable Voting for Findings";
    private static final String VOTE_AS_BUILD_STATUS_OPTION_NAME = "Vote as build status";

    /**
     * Accepts a serialized ProjectConfiguration and returns a serialized ProjectConfiguration after all connectors were migrated.
     */
    public static String migrate(String json) throws JsonSerializationException {
        ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json,
                ProjectConfigurationHolder.class);

        holder.connectors.replaceAll(ProjectVersion31BitbucketServerVotingOption::migrateConnectorConfiguration);

        return JsonUtils.serializeToJSON(holder);
    }

    private static ConnectorConfiguration migrateConnectorConfiguration(ConnectorConfiguration connectorConfiguration) {
        if (ERepositoryConnector.BITBUCKET_SERVER.getReadableName()
                .equals(connectorConfiguration.getType())) {
            // Boolean.parseBoolean yields false for a null or any value other than "true"
            // (ignoring case), so a missing option counts as disabled.
            boolean isVotingEnabled = Boolean.parseBoolean(
                    connectorConfiguration.getOptionValue(GENERAL_VOTE_OPTION_NAME));
            boolean isVotingAsCommitStatusEnabled = Boolean.parseBoolean(
                    connectorConfiguration.getOptionValue(VOTE_AS_BUILD_STATUS_OPTION_NAME));
            // The general option ends up true only when both were true; for example, general
            // "true" with build status "false" becomes "false".
            boolean oldValue = isVotingEnabled && isVotingAsCommitStatusEnabled;
            // The build status option is dropped from every Bitbucket Server connector, whatever
            // its value was.
            connectorConfiguration.removeOption(VOTE_AS_BUILD_STATUS_OPTION_NAME);
            connectorConfiguration.setOptionValue(GENERAL_VOTE_OPTION_NAME, Boolean.toString(oldValue));
        }
        return connectorConfiguration;
    }
}
