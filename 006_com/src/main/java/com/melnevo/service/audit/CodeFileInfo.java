package com.melnevo.service.audit;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Information for a single code file.
 */
@ExportToJavaScript
public class CodeFileInfo {

	/**
	 * These JSON names are the serialized field names seen by clients and the JavaScript export.
	 * Changing them breaks consumers.
	 */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	@JsonProperty("sourceLinesOfCode")
	private final int sourceLinesOfCode;

	@JsonProperty("cloneCoverage")
	private final int cloneCoverage;

	/** Constructor. */
	public CodeFileInfo(String uniformPath, int sourceLinesOfCode, int cloneCoverage) {
		// No values are checked, so any path string and any metric numbers are accepted as given.
		this.uniformPath = uniformPath;
		this.sourceLinesOfCode = sourceLinesOfCode;
		this.cloneCoverage = cloneCoverage;
	}

	/**
	 * Create {@link CodeFileInfo} for the given file.
	 */
	public static CodeFileInfo create(UniformPath path, MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema schema) throws StorageException {
		// This overload uses the string form of the path, so both overloads yield identical
		// results.
		return create(path.toString(), metricDirectoryIndex, schema);
	}

	/**
	 * Create {@link CodeFileInfo} for the given file.
	 */
	public static CodeFileInfo create(String path, MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema schema) throws StorageException {
		// Both metrics are looked up by their display names. These names must match the metric
		// names in the schema exactly.
		return new CodeFileInfo(path,
				AuditUtils.getFileMetricValueAsNumber(path, metricDirectoryIndex, schema, "Source Lines of Code"),
				AuditUtils.getFileMetricValueAsNumber(path, metricDirectoryIndex, schema, "Clone Coverage"));
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the lines-of-code for the file. */
	public int getSourceLinesOfCode() {
		return sourceLinesOfCode;
	}

	/** Returns the clone-coverage for the file. */
	public int getCloneCoverage() {
		return cloneCoverage;
	}
}
