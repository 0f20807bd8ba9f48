package com.melnevo.service.metrics.treemap;

import io.swagger.v3.oas.annotations.Parameter;

import java.awt.Color;
import java.util.EnumSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;

/** Container for all parameters that can be used for the different treemap query options. */
public class TreeMapRequestOptions {

	/** Name of the parameter supplying the area metric index. */
	public static final String AREA_METRIC_PARAMETER = "area-metric";

	/** Name of the parameter supplying the color metric index. */
	public static final String COLOR_METRIC_PARAMETER = "color-metric";

	/** Name of the parameter supplying the base color. */
	public static final String COLOR_PARAMETER = "color";

	/** The default color used for numerical metrics. */
	protected static final Color DEFAULT_COLOR = Color.blue;

	/** Name of the parameter supplying the maximum value for the color metric. */
	public static final String MAX_VALUE_PARAMETER = "max-value-for-color";

	/** Name of the parameter supplying the minimum value for the color metric. */
	public static final String MIN_VALUE_PARAMETER = "min-value-for-color";

	/** Name of the parameter supplying the included file regular expressions. */
	public static final String INCLUDED_FILES_PARAMETER = "included-files-regexes";

	/** Description of the parameter supplying the included file regular expressions. */
	public static final String INCLUDED_FILES_DESCRIPTION = "Regular expressions the file paths have to match to be displayed.";

	/**
	 * Name of the parameter supplying the excluded file regular expressions.
	 */
	public static final String EXCLUDED_FILES_PARAMETER = "excluded-files-regexes";

	/**
	 * Description of the parameter supplying the excluded file regular
	 * expressions.
	 */
	public static final String EXCLUDED_FILES_DESCRIPTION = "Regular expressions the file paths may not match to be displayed.";

	/** By default all files are accepted. */
	static final String DEFAULT_INCLUDE_PATTERN_STRING = ".*";

	/** Compiled form of {@link #DEFAULT_INCLUDE_PATTERN_STRING}. */
	static final Pattern DEFAULT_INCLUDE_PATTERN = Pattern.compile(DEFAULT_INCLUDE_PATTERN_STRING);

	/**
	 * Parameter description for the color metric.
	 */
	public static final String COLOR_METRIC_DESCRIPTION = "The index for the metric used to determine the color of the displayed nodes.";

	/**
	 * Parameter description for the color.
	 */
	public static final String COLOR_DESCRIPTION = "The color used for numeric metrics as a 24 bit RGB int (e.g. 0x00ff00 is full green).";

	/** Parameter description for the area metric. */
	public static final String AREA_METRIC_DESCRIPTION = "The index for the metric used to determine the area of the displayed nodes.";

	/** Metric used for calculating the area of the squares in the treemap */
	@QueryParam(AREA_METRIC_PARAMETER)
	@Parameter(description = AREA_METRIC_DESCRIPTION)
	@DefaultValue("-1")
	public int areaMetricIndex;

	/** Metric used for calculating the color of the squares in the treemap */
	@QueryParam(COLOR_METRIC_PARAMETER)
	@Parameter(description = COLOR_METRIC_DESCRIPTION)
	@DefaultValue("-1")
	public int colorMetricIndex;

	/** User defined Minimum value for the color metric (if numeric) */
	@QueryParam(MIN_VALUE_PARAMETER)
	@DefaultValue("-1")
	public double specifiedMinValue;

	/** User defined Maximum value for the color metric (if numeric) */
	@QueryParam(MAX_VALUE_PARAMETER)
	@DefaultValue("-1")
	public double specifiedMaxValue;

	/** Define the color used for numerical values. */
	@QueryParam(COLOR_PARAMETER)
	@DefaultValue("-1")
	private int baseColorValue;

	/** Used to include files when displaying the treemap */
	@QueryParam(INCLUDED_FILES_PARAMETER)
	@Parameter(description = INCLUDED_FILES_DESCRIPTION)
	@DefaultValue(DEFAULT_INCLUDE_PATTERN_STRING)
	private String[] includePatternStrings;

	/**
	 * Used to exclude from displaying files when displaying the treemap.
	 */
	@QueryParam(EXCLUDED_FILES_PARAMETER)
	@Parameter(description = EXCLUDED_FILES_DESCRIPTION)
	@DefaultValue("(?!)")
	private String[] excludePatternStrings;

	// - fields below here hold transformed values from the fields above

	/** Default value for the color metric. */
	public Object colorMetricDefaultValue;

	/** Base color for numeric metrics. */
	public Color baseColor;

	/** The compiled include pattern */
	public Pattern includePattern;

	/** The compiled exclude pattern */
	public Pattern excludePattern;

	/**
	 * Validates parameters, initializes the colors and compiles regular
	 * expressions.
	 */
	public void postProcess(MetricDirectorySchema schema,
			boolean isColorMetricRequired)
			throws BadRequestException, InternalServiceException {
		// Order matters: the area metric is checked first, then the color options, which may
		// reject a missing or unsupported color metric, and the regexes are compiled last.
		validate(schema);
		initColors(schema, isColorMetricRequired);
		try {
			compilePatterns();
		} catch (InternalServiceException e) {
			if (e.getCause() instanceof PatternSyntaxException) {
				throw new BadRequestException(
						"Invalid regular expression used in parameters.");
			}
			throw e;
		}
	}

	private void initColors(MetricDirectorySchema schema,
			boolean isColorMetricRequired)
			throws BadRequestException {
		colorMetricDefaultValue = initColorDefault(schema, colorMetricIndex,
				isColorMetricRequired);
		baseColor = initBaseColor(schema, colorMetricIndex);
	}

	/** compile patterns and throw exceptions for invalid expressions */
	private void compilePatterns() throws InternalServiceException {
		includePattern = compileFilePattern(includePatternStrings);
		excludePattern = compileFilePattern(excludePatternStrings);
	}

	/** Validate whether the callee provided a valid combination of options. */
	private void validate(MetricDirectorySchema schema)
			throws BadRequestException {
		// The area metric sizes the nodes, so only a NUMERIC metric is accepted.
		EMetricValueType areaValueType;
		try {
			areaValueType = schema.getEntry(areaMetricIndex).getValueType();
		} catch (RuntimeException e) {
			throw new BadRequestException("Invalid area metric index: " + areaMetricIndex);
		}
		if (areaValueType != EMetricValueType.NUMERIC) {
			throw new BadRequestException("Area metric is not numeric");
		}
	}

	/**
	 * Create all treemap request options instance from the query and schema
	 */
	public static TreeMapRequestOptions createTreemapRequestOptions(
			HttpQuery query,
			MetricDirectorySchema schema, boolean isColorMetricRequired)
			throws BadRequestException, InternalServiceException {
		TreeMapRequestOptions treeMapParams = new TreeMapRequestOptions();
		// These values are read straight from the query. The -1 defaults match the field
		// annotations, and -1 means "not given" for the metric indices and the color.
		treeMapParams.areaMetricIndex = query.getIntParameter(AREA_METRIC_PARAMETER, -1);
		treeMapParams.colorMetricIndex = query.getIntParameter(COLOR_METRIC_PARAMETER, -1);
		treeMapParams.baseColorValue = query.getIntParameter(COLOR_PARAMETER, -1);
		treeMapParams.specifiedMinValue = query.getDoubleParameter(MIN_VALUE_PARAMETER, -1);
		treeMapParams.specifiedMaxValue = query.getDoubleParameter(MAX_VALUE_PARAMETER, -1);
		// A repeated parameter yields all of its values as one array. If the parameter is absent,
		// the array is null.
		treeMapParams.includePatternStrings = query.getParameters().get(INCLUDED_FILES_PARAMETER);
		treeMapParams.excludePatternStrings = query.getParameters().get(EXCLUDED_FILES_PARAMETER);

		// Only the include list gets a default. A missing exclude list stays null, so
		// compilePatterns leaves excludePattern null.
		if (treeMapParams.includePatternStrings == null) {
			treeMapParams.includePatternStrings = new String[] {
					DEFAULT_INCLUDE_PATTERN_STRING };
		}

		treeMapParams.postProcess(schema, isColorMetricRequired);
		return treeMapParams;
	}

	private Color initBaseColor(MetricDirectorySchema schema,
			int colorMetricIndex) {
		// Color(int) uses only the low 24 bits and is opaque, so 0x00ff00 is full green. The value
		// -1 is the "not given" marker and is replaced below.
		Color baseColor = new Color(baseColorValue);
		if (baseColorValue == -1) {
			// With no explicit color, the default is looked up by the color metric's name. If
			// there is no color metric either, DEFAULT_COLOR is used.
			if (colorMetricIndex != -1) {
				baseColor = MetricNames
						.getDefaultColor(schema.getEntry(colorMetricIndex).getName());
			} else {
				baseColor = DEFAULT_COLOR;
			}
		}
		return baseColor;
	}

	/**
	 * Returns the default value for the color metric specified in the request parameters.
	 */
	private static Object initColorDefault(MetricDirectorySchema schema,
			int colorMetricIndex,
			boolean isColorMetricRequired)
			throws BadRequestException {
		Object colorMetricDefaultValue = null;
		// The type is checked only when a color metric is given. A missing one (-1) is an error
		// only if the caller requires it, and otherwise the default stays null.
		if (colorMetricIndex != -1) {
			assertColorMetricTypeSupported(schema, colorMetricIndex);
			colorMetricDefaultValue = schema.getEntry(colorMetricIndex).getValueType().getDefaultValue();
		} else {
			if (isColorMetricRequired) {
				throw new BadRequestException(
						"Color metric required but not specified");
			}
		}
		return colorMetricDefaultValue;
	}

	/**
	 * Compiles a file pattern out of a list of regular expressions
	 */
	private static Pattern compileFilePattern(String[] fileRegexes)
			throws InternalServiceException {
		// Returns null instead of a pattern when no expressions were passed.
		if (fileRegexes == null) {
			return null;
		}

		try {
			// An invalid expression in any single entry fails the whole list.
			return Pattern.compile(concatRegexesWithOr(fileRegexes));
		} catch (PatternSyntaxException e) {
			throw new InternalServiceException(
					"Invalid regular expression used in parameters.", e);
		}
	}

	/**
	 * Concatenates multiple regular expressions by putting them in brackets and
	 * concatenating them with |. Returned expression will match if any of the
	 * arguments match.
	 */
	private static String concatRegexesWithOr(String[] fileRegexes) {
		// Each expression is wrapped in its own group, so an inner | stays inside it. For example,
		// ["a.*", "b|c"] becomes "(a.*)|(b|c)".
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < fileRegexes.length; ++i) {
			if (i > 0) {
				builder.append("|");
			}
			builder.append("(").append(fileRegexes[i]).append(")");
		}

		return builder.toString();
	}

	private static void assertColorMetricTypeSupported(
			MetricDirectorySchema schema,
			int colorMetricIndex) throws BadRequestException {
		EMetricValueType valueType;
		try {
			valueType = schema.getEntry(colorMetricIndex).getValueType();
		} catch (IndexOutOfBoundsException e) {
			throw new BadRequestException("Invalid color metric index: " + colorMetricIndex);
		}
		// Only ASSESSMENT, NUMERIC and TIMESTAMP metrics may drive the color.
		if (!EnumSet.of(EMetricValueType.ASSESSMENT, EMetricValueType.NUMERIC, EMetricValueType.TIMESTAMP)
				.contains(valueType)) {
			throw new BadRequestException(
					"Unsupported metric type for color metric: " + valueType);
		}
	}
}
