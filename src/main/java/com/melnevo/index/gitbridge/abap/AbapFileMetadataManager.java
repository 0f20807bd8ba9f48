package com.melnevo.index.gitbridge.abap;

/**
 * Tells which files of an ABAP repository can have metadata (see
 * {@link com.melnevo.index.metadata.abap.AbapFileMetadata}): the ABAP source files, which an
 * abapGit metadata file describes.
 */
public class AbapFileMetadataManager {

	/** Extension of the ABAP source files. */
	private static final String ABAP_EXTENSION = ".abap";

	/** Returns whether metadata may be stored for the file of the uniform path. */
	public static boolean hasMetadataRelevance(String uniformPath) {
		return uniformPath.endsWith(ABAP_EXTENSION);
	}
}
