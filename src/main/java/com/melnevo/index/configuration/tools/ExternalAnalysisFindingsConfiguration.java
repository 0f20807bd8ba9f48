package com.melnevo.index.configuration.tools;


import java.io.File;
import java.util.Locale;

import org.solmerio.engine.core.driver.MelnevoInstallationUtils;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Locations of the files that describe the findings and finding groups of
 * external analysis tools. The files are JSON files in the folder
 * {@value #CUSTOM_FINDINGS_FOLDER}; the same relative paths (the "workspace
 * paths") are used below the configuration directory of the installation and
 * inside backups.
 */
public class ExternalAnalysisFindingsConfiguration {

	/** The folder containing the files. */
	public static final String CUSTOM_FINDINGS_FOLDER = "custom-external-findings";

	/** Suffix of the files with the finding descriptions. */
	private static final String FINDING_DESCRIPTIONS_SUFFIX = "-finding-descriptions.json";

	/** Suffix of the files with the finding groups. */
	private static final String FINDING_GROUPS_SUFFIX = "-finding-groups.json";

	/**
	 * Returns the relative path of the finding descriptions file of the tool, e.g.
	 * {@code custom-external-findings/foo-bar-finding-descriptions.json} for tool
	 * {@code FOO_BAR}.
	 */
	public static String getExternalFindingDescriptionsWorkspacePath(EAnalysisTool tool) {
		return getWorkspacePath(tool, FINDING_DESCRIPTIONS_SUFFIX);
	}

	/**
	 * Returns the relative path of the finding groups file of the tool, e.g.
	 * {@code custom-external-findings/foo-bar-finding-groups.json} for tool
	 * {@code FOO_BAR}.
	 */
	public static String getExternalFindingGroupsWorkspacePath(EAnalysisTool tool) {
		return getWorkspacePath(tool, FINDING_GROUPS_SUFFIX);
	}

	/** Returns the finding descriptions file of the tool in the configuration directory (need not exist). */
	public static File getExternalFindingDescriptionsFile(EAnalysisTool tool) {
		return MelnevoInstallationUtils.getConfigDir().resolve(getExternalFindingDescriptionsWorkspacePath(tool)).toFile();
	}

	/** Returns the finding groups file of the tool in the configuration directory (need not exist). */
	public static File getExternalGroupsFile(EAnalysisTool tool) {
		return MelnevoInstallationUtils.getConfigDir().resolve(getExternalFindingGroupsWorkspacePath(tool)).toFile();
	}

	/** Returns the relative path of the file of the tool with the given suffix. */
	private static String getWorkspacePath(EAnalysisTool tool, String suffix) {
		return CUSTOM_FINDINGS_FOLDER + "/" + tool.name().toLowerCase(Locale.ROOT).replace('_', '-') + suffix;
	}
}
