package com.melnevo.index.repository.artifact_store.artifactory;

import java.time.Instant;

import org.solmerio.engine.commons.util.JsonUtils;

/** Builds the Artifactory Query Language (AQL) queries of the Artifactory client. */
public final class ArtifactoryAqlUtils {

	/** The item fields every query returns. */
	private static final String INCLUDED_FIELDS = ".include(\"repo\",\"path\",\"name\",\"type\",\"size\",\"modified\")";

	/** Utility class. */
	private ArtifactoryAqlUtils() {
		// no instances
	}

	/**
	 * Returns the query for the files of the repository; with a last import
	 * timestamp greater than 0 only for the files modified after it.
	 */
	public static String createAqlQuery(ArtifactoryRepositoryInfo repositoryInfo, long lastImportTimestamp) {
		StringBuilder criteria = new StringBuilder();
		criteria.append("\"repo\":").append(JsonUtils.serializeToJSON(repositoryInfo.getRepositoryOrBucketName()));
		criteria.append(",\"type\":\"file\"");
		if (lastImportTimestamp > 0) {
			criteria.append(",\"modified\":{\"$gt\":")
					.append(JsonUtils.serializeToJSON(Instant.ofEpochMilli(lastImportTimestamp).toString()))
					.append("}");
		}
		return "items.find({" + criteria + "})" + INCLUDED_FIELDS;
	}

	/** Returns the query for the top-level folders of the repository, which hold the branches. */
	public static String makeFetchBranchesQuery(String repositoryName) {
		return "items.find({\"repo\":" + JsonUtils.serializeToJSON(repositoryName)
				+ ",\"type\":\"folder\",\"depth\":1})" + INCLUDED_FIELDS;
	}
}
