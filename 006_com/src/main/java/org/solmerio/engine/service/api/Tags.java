/*
 * Holds fixed string constants, one per API area, for use as tag names. They are compile-time
 * constants, so Java copies their values into any class that uses them, and changing a value takes
 * effect there only after that class is recompiled.
 */
package org.solmerio.engine.service.api;

public class Tags {

	public static final String API = "API";

	public static final String ARCHITECTURE = "Architecture";

	public static final String AUDIT = "Audit";

	public static final String AVATARS = "Avatars";

	public static final String BACKUP = "Backup";

	public static final String BADGE = "Badge";

	public static final String BASELINES = "Baselines";

	public static final String SOURCE_CODE = "Source Code";

	public static final String EXTERNAL_ANALYSIS = "External Analysis";

	public static final String FINDINGS = "Findings";

	public static final String INSTANCE_COMPARISON = "Instance Comparison";

	public static final String ISSUES = "Issues";

	public static final String LOGGING = "Logging";

	public static final String MONITORING = "Monitoring";

	public static final String PROJECT = "Project";

	public static final String REPORTING = "Reporting";

	/**
	 * Constant names and values differ in places: SLIDE holds the plural "Slides", and TEST_GAP
	 * holds "Test Gap Analysis".
	 */
	public static final String SLIDE = "Slides";

	public static final String TASKS = "Tasks";

	public static final String SUPPORT_REQUEST = "Support Request";

	public static final String TEST_COVERAGE = "Test Coverage";

	public static final String TEST_GAP = "Test Gap Analysis";

	public static final String USERS = "Users";

}
