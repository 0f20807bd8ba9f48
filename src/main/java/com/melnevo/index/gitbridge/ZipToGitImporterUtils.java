package com.melnevo.index.gitbridge;

/** Helpers for importing exports into Git repositories. */
public class ZipToGitImporterUtils {

	/**
	 * Builds the email of a committer from the user name, whose blanks are replaced by the given separator, and the
	 * domain, e.g. "ABAP Importer", "nomail.com" and "_" give "ABAP_Importer@nomail.com".
	 */
	public static String buildEmail(String userName, String emailDomain, String separator) {
		return userName.trim().replaceAll("\\s+", separator) + "@" + emailDomain;
	}
}
