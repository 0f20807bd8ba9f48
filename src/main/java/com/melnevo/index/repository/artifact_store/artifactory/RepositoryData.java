package com.melnevo.index.repository.artifact_store.artifactory;

/** A repository of an Artifactory instance, as listed by its REST API. */
public class RepositoryData {

	/** The name (key) of the repository. */
	public String key;

	/** The type of the repository (e.g. "LOCAL"). */
	public String type;

	/** The URL of the repository. */
	public String url;
}
