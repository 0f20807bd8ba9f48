package com.melnevo.index.usage_data;

import java.util.Map;

/**
 * The usage data of an instance that is reported to the vendor. Only instance
 * id, license id and version are always set; the other parts are filled
 * depending on the reporting option and stay {@code null} otherwise.
 */
public class UsageData {

	/** The id of the instance. */
	private final String instanceId;

	/** The signature of the license, or {@code null} without license. */
	private final String licenseId;

	/** The version of the instance. */
	private final String version;

	/** Numbers of active users. */
	private UserCounts users;

	/** Numbers of active developers (committers). */
	private UserCounts developers;

	/** JVM and operating system. */
	private SystemInformation systemInformation;

	/** Frequency of each user agent seen in requests. */
	private Map<String, Integer> userAgentInformation;

	/** Frequencies of ABAP and SAP connector versions. */
	private SapVersionCounts sapVersions;

	/** Overview of the project configurations. */
	private ProjectConfigurationOverview projects;

	/** Usage counts of features. */
	private FeatureUsageCounts features;

	/** Numbers of logged errors and warnings. */
	private ErrorStatistics errors;

	/** Constructor. */
	public UsageData(String instanceId, String licenseId, String version) {
		this.instanceId = instanceId;
		this.licenseId = licenseId;
		this.version = version;
	}

	/** Returns the id of the instance. */
	public String getInstanceId() {
		return instanceId;
	}

	/** Returns the signature of the license, or {@code null} without license. */
	public String getLicenseId() {
		return licenseId;
	}

	/** Returns the version of the instance. */
	public String getVersion() {
		return version;
	}

	/** Sets the numbers of active users. */
	public void setUsers(UserCounts users) {
		this.users = users;
	}

	/** Sets the numbers of active developers. */
	public void setDevelopers(UserCounts developers) {
		this.developers = developers;
	}

	/** Sets the JVM and operating system information. */
	public void setSystemInformation(SystemInformation systemInformation) {
		this.systemInformation = systemInformation;
	}

	/** Sets the frequency of each user agent. */
	public void setUserAgentInformation(Map<String, Integer> userAgentInformation) {
		this.userAgentInformation = userAgentInformation;
	}

	/** Sets the frequencies of ABAP and SAP connector versions. */
	public void setSapVersions(SapVersionCounts sapVersions) {
		this.sapVersions = sapVersions;
	}

	/** Sets the overview of the project configurations. */
	public void setProjects(ProjectConfigurationOverview projects) {
		this.projects = projects;
	}

	/** Sets the usage counts of features. */
	public void setFeatures(FeatureUsageCounts features) {
		this.features = features;
	}

	/** Sets the numbers of logged errors and warnings. */
	public void setErrors(ErrorStatistics errors) {
		this.errors = errors;
	}
}
