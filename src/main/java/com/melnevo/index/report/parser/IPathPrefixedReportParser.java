package com.melnevo.index.report.parser;

import java.util.Optional;

/**
 * A report parser that can prepend a path prefix to the paths in the report, for reports whose paths are relative to
 * a sub-directory of the analyzed code.
 */
public interface IPathPrefixedReportParser extends IReportParser {

	/** Sets the prefix to prepend to the paths of the report; empty for none. */
	void setPathPrefix(Optional<String> pathPrefix);
}
