package com.melnevo.index.metadata.abap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.melnevo.index.metadata.IFileMetadata;

/**
 * Metadata of an ABAP source file, read from the XML metadata file that an abapGit export stores
 * beside it (e.g. {@code zcl_foo.clas.xml} for {@code zcl_foo.clas.abap}): the fields of the
 * object's record, such as its name and description.
 */
public class AbapFileMetadata implements IFileMetadata {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The fields of the object's record, by field name, in file order. */
	private final LinkedHashMap<String, String> properties;

	/** Constructor. */
	public AbapFileMetadata(Map<String, String> properties) {
		this.properties = new LinkedHashMap<>(properties);
	}

	/** Returns the fields of the object's record, by field name. */
	public Map<String, String> getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "AbapFileMetadata" + properties;
	}
}
