package com.melnevo.core.migration;

/**
 * A version of a file format that is stored as XML (implemented by enums, one constant per version, oldest first).
 * 
 * @param <T>
 *            the type of the object stored in the file.
 */
public interface IXmlFileVersion<T> {

	/** Migrates XML content of the previous version to this version. */
	String migrate(String xmlContent) throws MigrationException;
}
