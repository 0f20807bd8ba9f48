package com.melnevo.index.gitbridge.abap.code_inspector;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for the SAP Code Inspector results files in the repository that the ABAP git bridge
 * writes: the results of an ABAP file {@code X.abap} are stored in {@code X.sci}.
 */
public class CodeInspectorGitUtils {

	/** Extension of the Code Inspector results files. */
	private static final String CODE_INSPECTOR_EXTENSION = ".sci";

	/** Extension of the ABAP files. */
	private static final String ABAP_EXTENSION = ".abap";

	/** Returns the path of the ABAP file whose Code Inspector results the given file holds. */
	public static String buildAbapFileName(String codeInspectorFileName) {
		return StringUtils.stripSuffix(codeInspectorFileName, CODE_INSPECTOR_EXTENSION) + ABAP_EXTENSION;
	}
}
