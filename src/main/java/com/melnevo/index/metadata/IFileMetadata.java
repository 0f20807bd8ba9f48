package com.melnevo.index.metadata;

import java.io.Serializable;

/**
 * Additional data about a file (beyond its content) that is stored in the
 * {@link TokenElementMetadataIndex} and handed to the checks. Each
 * implementation must be registered in that index; at most one instance per
 * implementation class is stored for a file.
 */
public interface IFileMetadata extends Serializable {
	// marker interface
}
