package com.melnevo.index.usage_data;

/** The JVM and operating system of the instance, as reported in the {@link UsageData}. */
public class SystemInformation {

	/** Name and version of the JVM. */
	private final String javaVersion;

	/** Description of the operating system. */
	private final String operatingSystem;

	/** Constructor. */
	public SystemInformation(String javaVersion, String operatingSystem) {
		this.javaVersion = javaVersion;
		this.operatingSystem = operatingSystem;
	}

	/** Returns the name and version of the JVM. */
	public String getJavaVersion() {
		return javaVersion;
	}

	/** Returns the description of the operating system. */
	public String getOperatingSystem() {
		return operatingSystem;
	}
}
