package org.solmerio.engine.index.dependencies.matlab;

import org.solmerio.engine.index.dependencies.FileNameTypeExtractorBase;

/** Extracts the type of a Matlab file: the function or class named after the file. */
public class MatlabTypeExtractor extends FileNameTypeExtractorBase {
	// the type is named after the file
}
