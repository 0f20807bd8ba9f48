package com.melnevo.service.reports.legacy;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/** Gathers data that is to be shown in a quality report and returns it as semicolon-separated text. */
@ASolmeRioService(id = "report-data", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "This is a legacy service for generating CSV data for use in a " +
        "quality report. Usage is not recommended as this will be removed in future version. " +
        "Please use the Reporting feature instead.")
@ASolmeRioServiceParameterDocs({
        @ASolmeRioServiceParameterDoc(name = ReportDataExtractorService.BASELINE_PARAMETER_NAME, description = "The commit representing the baseline " +
                "revision of the report."),

        @ASolmeRioServiceParameterDoc(name = ReportDataExtractorService.HEAD_PARAMETER_NAME, description = "The commit representing the head revision of the" +
                " report. Default is now.", required = false),

        @ASolmeRioServiceParameterDoc(name = ReportDataExtractorService.SUB_PROJECT_PARAMETER_NAME, description = "Adds a sub project for which to export data" +
                " (can be supplied multiple times)."),

        @ASolmeRioServiceParameterDoc(name = ReportDataExtractorService.MAIN_PROJECT_PARAMETER_NAME, description = "The name of the main project."),})
public class ReportDataExtractorService extends SolmeRioServiceBase {

    /** Name of the parameter for the baseline revision descriptor. */
    protected static final String BASELINE_PARAMETER_NAME = "baseline";

    /**
     * Name of the parameter for the head revision descriptor. Optional; if
     * missing, the latest commit on the baseline's branch is used.
     */
    protected static final String HEAD_PARAMETER_NAME = "head";

    /** Name of the parameter for the main project. */
    protected static final String MAIN_PROJECT_PARAMETER_NAME = "main-project";

    /** Name of the parameter for the subprojects. */
    protected static final String SUB_PROJECT_PARAMETER_NAME = "sub-project";

    /** Threshold above which a clone coverage is assessed negatively. */
    private static final double CLONE_COVERAGE_THRESHOLD = 0.1;

    /** Threshold above which a code anomalies density is assessed negatively. */
    private static final int CODE_ANOMALIES_DENSITY_THRESHOLD = 10;

    /**
     * Epsilon used to decide whether an assessment of changed metrics is
     * reported as having changed or not.
     */
    private static final double ASSESSMENT_TREND_EPSILON = 0.001;

    /** Threshold (percentage) for changing assessment to red. */
    private static final double RED_THRESHOLD = 0.05;

    /** Threshold (percentage) for changing assessment to yellow or red. */
    private static final double RED_YELLOW_THRESHOLD = 0.25;

    /** Formatter instance for percentage numbers with one fraction digit. */
    private static final NumberFormat PERCENTAGE_FORMAT = NumberFormat.getPercentInstance();

    /** Formatter instance for decimal numbers with one fraction digit. */
    private static final NumberFormat DECIMAL_FORMAT = NumberFormat.getInstance();

    static {
        // The percent instance starts with zero fraction digits. Raising the minimum to 1 also
        // raises the maximum to 1, so percentages always print with exactly one digit: 0.1234
        // becomes "12.3%" and 0.1 becomes "10.0%". Both formatters use the default locale, so the
        // decimal separator depends on it.
        PERCENTAGE_FORMAT.setMinimumFractionDigits(1);
        // This allows at most one fraction digit and drops trailing zeros: 12.34 prints as "12.3"
        // and 12.0 as "12". Grouping separators may appear, for example "1,234".
        DECIMAL_FORMAT.setMaximumFractionDigits(1);
    }

    /** Name for the metric measuring code anomalies density. */
    private static final String CODE_ANOMALIES_DENSITY =
            MetricNames.FINDINGS_COUNT_BY_CATEGORY.createFindingsDensityMetricForCategory("Code Anomalies")
                    .getName();

    /** Contains the head metrics per project path. */
    private final Map<String, MetricDirectoryEntry> headMetrics = new HashMap<>();

    /** Contains the baseline metrics per project path. */
    private final Map<String, MetricDirectoryEntry> baselineMetrics = new HashMap<>();

    /** Schema for report metrics. Extracted from index used by service. */
    private MetricDirectorySchema schema;

    /** {@inheritDoc} */
    @Override
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        query.requireParameter(BASELINE_PARAMETER_NAME);
        query.requireParameter(MAIN_PROJECT_PARAMETER_NAME);

        CommitDescriptor baselineCommit = CommitDescriptor.fromStringRepresentation(query.getStringParameter(BASELINE_PARAMETER_NAME));
        CommitDescriptor headCommit = null;
        String headCommitAsString = query.getStringParameter(HEAD_PARAMETER_NAME);
        if (!StringUtils.isEmpty(headCommitAsString)) {
            headCommit = CommitDescriptor.fromStringRepresentation(headCommitAsString);
        } else {
            // Without a head commit, the latest commit on the baseline's branch is compared
            // against the baseline.
            headCommit = CommitDescriptor.latestOnBranch(baselineCommit.getBranchName());
        }
        String mainProject = query.getStringParameter(MAIN_PROJECT_PARAMETER_NAME);
        List<String> subProjects = query.getStringListParameter(SUB_PROJECT_PARAMETER_NAME);
        // Without sub projects, the size section and each drilldown table consist only of their
        // headers and blank lines.
        if (subProjects == null) {
            subProjects = Collections.emptyList();
        }
        // This must run before any writer. Every writer reads the schema and both maps, and a
        // project missing from the maps fails on lookup.
        fetchMetrics(baselineCommit, headCommit, mainProject, subProjects);

        // The sections are written in a fixed order: summary, size, then drilldown. Each one ends
        // with a blank line so a reader can split the blocks.
        StringBuilder stringBuilder = new StringBuilder();
        writeManagementSummary(mainProject, stringBuilder);
        writeSizeInformation(stringBuilder, subProjects);
        writeDrilldown(stringBuilder, subProjects);

        return createTextResult(stringBuilder.toString());
    }

    private void writeManagementSummary(String project, StringBuilder stringBuilder) {
        stringBuilder.append("*** Management Summary ***");
        stringBuilder.append(StringUtils.LINE_SEPARATOR);
        writeSummaryForAssessmentMetric(stringBuilder, project, "File Size Assessment", "very long files",
                "long files");
        stringBuilder.append(StringUtils.LINE_SEPARATOR);
        writeSummaryForAssessmentMetric(stringBuilder, project, "Method Length Assessment", "very long methods",
                "long methods");
        stringBuilder.append(StringUtils.LINE_SEPARATOR);
        writeSummaryForAssessmentMetric(stringBuilder, project, "Nesting Depth Assessment",
                "very deeply nested methods",
                "deeply nested methods");
        stringBuilder.append(StringUtils.LINE_SEPARATOR);
        writeSummaryForNumericMetric(stringBuilder, project, "Clone Coverage", "clone coverage");
        stringBuilder.append(StringUtils.LINE_SEPARATOR);
        writeSummaryForNumericMetric(stringBuilder, project, CODE_ANOMALIES_DENSITY,
                "number of code anomalies per 1000 LOC");
        stringBuilder.append(StringUtils.LINE_SEPARATOR);
        writeSummaryForNumericMetric(stringBuilder, project,
                MetricNames.FINDINGS_COUNT_BY_CATEGORY.createFindingsCountMetricForCategory("Documentation", true).getName(),
                "number of comment findings");
        stringBuilder.append(StringUtils.LINE_SEPARATOR);
        writeSummaryForNumericMetric(stringBuilder, project,
                MetricNames.FINDINGS_COUNT_BY_CATEGORY.createFindingsCountMetricForCategory("Architecture", true).getName(),
                "number of architecture violations");

        stringBuilder.append(StringUtils.LINE_SEPARATOR);
        stringBuilder.append(StringUtils.LINE_SEPARATOR);
    }

    /** Fetches all metrics for the main and sub projects. */
    private void fetchMetrics(CommitDescriptor baselineCommit, CommitDescriptor headCommit, String mainProject,
                              List<String> subProjects) throws StorageException, ServiceException {

        SchemaAwareStorageSystem mainProjectStorageSystem =
                openProjectStorageSystem(UniformPathUtils.extractProject(mainProject));
        // The schema is read from the main project only. Its value positions are also used to
        // index the sub project entries, so all projects must share that layout.
        schema = ResourceServiceUtils.getMetricDirectorySchema(mainProject, mainProjectStorageSystem);

        headMetrics.put(mainProject, fetchMetrics(mainProject, headCommit, mainProjectStorageSystem));
        baselineMetrics.put(mainProject, fetchMetrics(mainProject, baselineCommit, mainProjectStorageSystem));

        for (String subProject : subProjects) {
            // Head and baseline are stored under the same sub project key, so a sub project given
            // twice is fetched twice and keeps one pair.
            headMetrics.put(subProject, fetchMetrics(subProject, headCommit,
                    openProjectStorageSystem(UniformPathUtils.extractProject(subProject))));
            baselineMetrics.put(subProject, fetchMetrics(subProject, baselineCommit,
                    openProjectStorageSystem(UniformPathUtils.extractProject(subProject))));
        }
    }

    /** Opens the storage system for the given project. */
    private SchemaAwareStorageSystem openProjectStorageSystem(String project) throws StorageException {
        return IndexUtils.openProjectStorageSystem(getServiceInfo().getStorageLayer(), project);
    }

    /** Returns the metrics for the given project at the given commit. */
    private static MetricDirectoryEntry fetchMetrics(String path, CommitDescriptor commit,
                                                     SchemaAwareStorageSystem projectStorageSystem) throws StorageException, ServiceException {
        MetricDirectoryEntry entry = ResourceServiceUtils
                .openMetricDirectoryIndex(UniformPathUtils.extractProject(path), projectStorageSystem,
                        HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()))
                .getValue(UniformPathUtils.removeFirstSegments(path, 1));
        // A single missing entry, for the main project or any sub project, aborts the whole
        // request.
        if (entry == null) {
            throw new InternalServiceException("No metric value for " + path + " at " + commit);
        }
        return entry;
    }

    /**
     * Writes a summary for an assessment metric for the main project. The
     * following structure is written: metric name; a% of code in red zone.
     * b% of code in red or yellow zone.; assessment; More/Less/Same amount of
     * code in red zone (was: c%). More/Less/Same amount of code in red or
     * yellow zone (was: d%).; trend
     *
     * @param metricName
     *            the name of the metric for which the assessment is to be
     *            computed.
     * @param textPartRed
     *            used in the description of the metric for the red category.
     * @param textPartYellow
     *            used in the description of the metric for the red and the
     *            yellow category.
     */
    private void writeSummaryForAssessmentMetric(StringBuilder tableBuilder, String project, String metricName,
                                                 String textPartRed, String textPartYellow) {
        // The row label is the schema's name for the metric. The metric must exist in the schema,
        // since its position is used without a check.
        tableBuilder.append(schema.getEntry(schema.getValuePosition(metricName)).getName());
        tableBuilder.append(";");

        // These metrics must hold Assessment values at both commits, or the casts fail.
        Assessment assessmentHead = (Assessment) getMetricValueHead(project, metricName);
        Assessment assessmentBaseline = (Assessment) getMetricValueBaseline(project, metricName);

        String redHeadFormatted = getRelativeAmountFormatted(assessmentHead, ETrafficLightColor.RED);
        String redBaselineFormatted = getRelativeAmountFormatted(assessmentBaseline, ETrafficLightColor.RED);

        tableBuilder.append(redHeadFormatted);
        tableBuilder.append(" of code in ");
        tableBuilder.append(textPartRed);
        tableBuilder.append(". ");
        String redYellowHeadFormatted = getRelativeAmountFormatted(assessmentHead, ETrafficLightColor.YELLOW, ETrafficLightColor.RED);
        String redYellowBaselineFormatted = getRelativeAmountFormatted(assessmentBaseline, ETrafficLightColor.YELLOW,
                ETrafficLightColor.RED);

        tableBuilder.append(redYellowHeadFormatted);
        tableBuilder.append(" of code in ");
        tableBuilder.append(textPartYellow);
        tableBuilder.append(".;");
        appendFullAssessment(tableBuilder, assessmentHead);

        tableBuilder.append(";");

        double redHead = getRelativeAmount(assessmentHead, ETrafficLightColor.RED);
        double redYellowHead = getRelativeAmount(assessmentHead, ETrafficLightColor.YELLOW,
                ETrafficLightColor.RED);
        double redBaseline = getRelativeAmount(assessmentBaseline, ETrafficLightColor.RED);
        double redYellowBaseline = getRelativeAmount(assessmentBaseline, ETrafficLightColor.YELLOW,
                ETrafficLightColor.RED);

        // The formatted texts are compared rather than the raw fractions, so a change that
        // vanishes when rounded to one fraction digit is reported as "Same amount". For example,
        // 0.1234 and 0.1236 both print as "12.3%". The raw values only decide between More and
        // Less once the texts differ.
        if (!redHeadFormatted.equals(redBaselineFormatted)) {
            if (redHead > redBaseline) {
                tableBuilder.append("More");
            } else {
                tableBuilder.append("Less");
            }
            tableBuilder.append(" code in ");
            tableBuilder.append(textPartRed);
            tableBuilder.append(" (was: ");
            tableBuilder.append(redBaselineFormatted);
            tableBuilder.append("). ");
        } else {
            tableBuilder.append("Same amount of code in " + textPartRed + ". ");
        }
        if (!redYellowHeadFormatted.equals(redYellowBaselineFormatted)) {
            if (redYellowHead > redYellowBaseline) {
                tableBuilder.append("More");
            } else {
                tableBuilder.append("Less");
            }
            tableBuilder.append(" code in ");
            tableBuilder.append(textPartYellow);
            tableBuilder.append(" (was: ");
            tableBuilder.append(redYellowBaselineFormatted);
            tableBuilder.append(").");
        } else {
            tableBuilder.append("Same amount of code in " + textPartYellow + ".");
        }

        tableBuilder.append(";");

        // The deltas are head minus baseline, so a positive value means a larger red or
        // red-or-yellow share.
        appendDeltaAssessment(tableBuilder, redHead - redBaseline, redYellowHead - redYellowBaseline);
    }

    /** Returns the head value for the given metric. */
    private Object getMetricValueHead(String project, String metricName) {
        // This reads from the head entry of the given project. The project must have been fetched
        // first.
        return headMetrics.get(project)
                .getValue(schema.getValuePosition(metricName));
    }

    /** Returns the baseline value for the given metric. */
    private Object getMetricValueBaseline(String project, String metricName) {
        return baselineMetrics.get(project).getValue(
                schema.getValuePosition(metricName));
    }

    /**
     * Returns the relative amount of assessment. The relative amount is
     * determined by adding all traffic lights (one by one) specified as
     * parameters together dividing this by the amount of all traffic lights in
     * the queried assessment. Thus {@link ETrafficLightColor#GREEN} can be
     * given to find the relative amount of green parts for example.
     *
     * @param assessment
     *            the queried assessment; an empty assessment yields 0.
     */
    private static double getRelativeAmount(Assessment assessment, ETrafficLightColor... colors) {
        int size = assessment.getSize();
        // An empty assessment yields 0 to avoid dividing by zero. Both fractions are then 0, which
        // appendFullAssessment rates green (1).
        if (size == 0) {
            return 0;
        }
        double amount = 0;
        // The frequencies of the given colors are summed. With 2 red, 3 yellow and 5 green, RED
        // gives 0.2 and YELLOW plus RED gives 0.5. Passing a color twice counts it twice.
        for (ETrafficLightColor color : colors) {
            amount += assessment.getColorFrequency(color);
        }
        return amount / size;
    }

    /** Returns the formatted relative amount. */
    private static String getRelativeAmountFormatted(Assessment assessment, ETrafficLightColor... colors) {
        return formatPercentage(getRelativeAmount(assessment, colors));
    }

    /**
     * Appends the assessment of the queried assessment to the table building.
     * Appends a minus one (-1) if the queried assessment is red and a one (1) if
     * the queried assessment is green. A zero (0) is appended in all other
     * cases.
     */
    private static void appendFullAssessment(StringBuilder tableBuilder, Assessment assessment) {
        double redFraction = getRelativeAmount(assessment, ETrafficLightColor.RED);
        double redYellowFraction = getRelativeAmount(assessment, ETrafficLightColor.YELLOW, ETrafficLightColor.RED);
        // The result is red (-1) only if both limits are exceeded and green (1) only if neither
        // is. A mix gives 0. For example, 6% red with 20% red-or-yellow gives 0, and 4% red with
        // 30% red-or-yellow also gives 0.
        if (redFraction > RED_THRESHOLD && redYellowFraction > RED_YELLOW_THRESHOLD) {
            tableBuilder.append(-1);
        } else if (redFraction <= RED_THRESHOLD && redYellowFraction <= RED_YELLOW_THRESHOLD) {
            tableBuilder.append(1);
        } else {
            tableBuilder.append(0);
        }
    }

    /**
     * Writes an assessment for the delta change encoded in a zero (0), a one
     * (1) or a minus one (-1). The arguments are the delta for the red region
     * (redDelta) and the delta for the red or the yellow region
     * (yellowDelta).
     */
    private static void appendDeltaAssessment(StringBuilder tableBuilder, double redDelta, double yellowDelta) {
        // Both deltas are fractions, so the epsilon of 0.001 is 0.1 percentage points. That is the
        // smallest step the percent format shows.
        boolean redChanged = Math.abs(redDelta) > ASSESSMENT_TREND_EPSILON;
        boolean yellowChanged = Math.abs(yellowDelta) > ASSESSMENT_TREND_EPSILON;
        if (!redChanged && !yellowChanged) {
            tableBuilder.append(0);
            return;
        }

        // the larger of both changes decides the trend
        double dominantDelta = yellowDelta;
        // On equal magnitudes the red-or-yellow delta decides. For example, redDelta -0.02 and
        // yellowDelta +0.01 give dominantDelta -0.02 and trend 1.
        if (Math.abs(redDelta) > Math.abs(yellowDelta)) {
            dominantDelta = redDelta;
        }
        // A growing share of red or yellow code counts as getting worse (-1), and a shrinking
        // share as better (1).
        if (dominantDelta > 0) {
            tableBuilder.append(-1);
        } else {
            tableBuilder.append(1);
        }
    }

    /**
     * Writes a summary for a numeric metric for the main project. The following
     * structure is written: metric name;The description is <value>.;
     * assessment;Higher/Lower description (was:<baselinevalue>).;trend or
     * "No change.;0".
     */
    private void writeSummaryForNumericMetric(StringBuilder tableBuilder, String project, String metricName,
                                              String textPart) {
        int index = schema.getValuePosition(metricName);
        // A metric absent from the schema is logged and skipped, with nothing appended for it.
        if (index == -1) {
            getLogger().error("Ignoring metric: " + metricName);
            return;
        }
        MetricDirectorySchemaEntry schemaEntry = schema.getEntry(index);

        tableBuilder.append(schemaEntry.getName());
        tableBuilder.append(";The ");
        tableBuilder.append(textPart);
        tableBuilder.append(" is ");
        // Numeric metrics here are stored as Double. The head value must be present, since
        // unboxing null would fail.
        double headValue = (Double) getMetricValueHead(project, metricName);
        String headFormatted = formatNumericValue(schemaEntry, headValue);
        tableBuilder.append(headFormatted);
        tableBuilder.append(".;");

        appendFullAssessmentForNumericMetric(project, tableBuilder, metricName);

        tableBuilder.append(";");
        double baselineValue = (Double) getMetricValueBaseline(project, metricName);
        String baselineFormatted = formatNumericValue(schemaEntry, baselineValue);
        // As with assessments, equality of the formatted texts decides. The trailing "0" still
        // fills the trend field, so the row keeps the same number of fields.
        if (headFormatted.equals(baselineFormatted)) {
            tableBuilder.append("No change.;0");
            return;
        }

        int trend = 0;
        // An increase is always trend -1 and a decrease trend 1. For every metric in this report,
        // a higher value counts as worse.
        if (headValue > baselineValue) {
            tableBuilder.append("Higher");
            trend = -1;
        } else {
            tableBuilder.append("Lower");
            trend = 1;
        }
        tableBuilder.append(" ");
        tableBuilder.append(textPart);
        tableBuilder.append(" (was:");
        tableBuilder.append(baselineFormatted);
        tableBuilder.append(").;");

        tableBuilder.append(trend);
    }

    /** Formats the given value of the given metric according to schema entry. */
    private static String formatNumericValue(MetricDirectorySchemaEntry schemaEntry, double value) {
        if (schemaEntry.hasProperty(EMetricProperty.RATIO_METRIC)) {
            return formatPercentage(value);
        }
        synchronized (DECIMAL_FORMAT) {
            return DECIMAL_FORMAT.format(value);
        }
    }

    /** Formats the given value with the shared percentage formatter. */
    private static String formatPercentage(double value) {
        synchronized (PERCENTAGE_FORMAT) {
            return PERCENTAGE_FORMAT.format(value);
        }
    }

    /**
     * Appends the assessment for the given metric value. The assessment is
     * computed by using a global threshold (currently code anomalies and clone
     * coverage). If the value is below or equal to the threshold the metric is
     * green. Else the metric is red.
     */
    private void appendFullAssessmentForNumericMetric(String project, StringBuilder tableBuilder, String metricName) {
        MetricDirectorySchemaEntry schemaEntry = schema.getEntry(schema.getValuePosition(metricName));
        double value = (Double) getMetricValueHead(project, metricName);
        double threshold = getThresholdForNumericMetric(metricName);
        String valueFormatted = formatNumericValue(schemaEntry, value);
        String thresholdFormatted = formatNumericValue(schemaEntry, threshold);

        // A value that prints the same as the threshold counts as green, even if it is slightly
        // above it. For example, a clone coverage of 0.1004 prints as "10.0%", like the threshold
        // 0.1, and yields 1.
        if (valueFormatted.equals(thresholdFormatted)) {
            tableBuilder.append(1);
            return;
        }
        if (value > threshold) {
            tableBuilder.append(-1);
        } else {
            tableBuilder.append(1);
        }
    }

    /** Returns a threshold for numeric metrics. */
    private static double getThresholdForNumericMetric(String metricName) {
        // The match is on the exact metric name. A caller passing a schema display name that
        // differs from these names falls through to threshold 0.
        if (metricName.equals("Clone Coverage")) {
            return CLONE_COVERAGE_THRESHOLD;
        }
        if (metricName.equals(CODE_ANOMALIES_DENSITY)) {
            return CODE_ANOMALIES_DENSITY_THRESHOLD;
        }
        // Any metric other than the two named ones gets threshold 0, so every value that does not
        // print as "0" is red. Two findings give -1, and 0.04 prints as "0" and gives 1.
        return 0;
    }

    /** Writes information about the sizes of the projects. */
    private void writeSizeInformation(StringBuilder tableBuilder, List<String> subProjects) {
        tableBuilder.append("*** Size Information ***");
        tableBuilder.append(StringUtils.LINE_SEPARATOR);

        for (String subProject : subProjects) {
            tableBuilder.append(subProject);
            tableBuilder.append(";");
            // Sizes are stored as doubles and truncated for output: 12.9 prints as 12.
            tableBuilder.append(((Double) getMetricValueHead(subProject, "Files"))
                    .intValue());
            tableBuilder.append(";");
            tableBuilder.append(((Double) getMetricValueHead(subProject, "Lines of Code"))
                    .intValue());
            tableBuilder.append(";");
            tableBuilder.append(((Double) getMetricValueHead(subProject, "Source Lines of Code"))
                    .intValue());
            tableBuilder.append(StringUtils.LINE_SEPARATOR);
        }
        // Add an empty line so that consecutive blocks are not interpreted as
        // one data block.
        tableBuilder.append(StringUtils.LINE_SEPARATOR);
    }

    /**
     * Writes a drilldown on the projects for data found to be 'interesting'.
     * Currently, this contains assessment metrics as well as code anomalies,
     * clone coverage, comment findings and architecture violations.
     */
    private void writeDrilldown(StringBuilder stringBuilder, List<String> subProjects) {
        stringBuilder.append(generateMetricTable("File Size Assessment", subProjects));
        stringBuilder.append(generateMetricTable("Method Length Assessment", subProjects));
        stringBuilder.append(generateMetricTable("Nesting Depth Assessment", subProjects));

        stringBuilder.append(generateMetricTable("Clone Coverage", subProjects));

        stringBuilder.append(generateMetricTable(CODE_ANOMALIES_DENSITY, subProjects));

        stringBuilder.append(generateMetricTable(MetricNames.FINDINGS_COUNT_BY_CATEGORY.createFindingsCountMetricForCategory
                ("Documentation", true).getName(), subProjects));
        stringBuilder.append(generateMetricTable(MetricNames.FINDINGS_COUNT_BY_CATEGORY.createFindingsCountMetricForCategory
                ("Architecture", true).getName(), subProjects));
    }

    /** Writes a table for the given metric on the given projects. */
    private String generateMetricTable(String metricName, List<String> subProjects) {
        StringBuilder result = new StringBuilder();
        result.append("***" + metricName + "***");
        result.append(StringUtils.LINE_SEPARATOR);

        for (String subProject : subProjects) {
            appendMetricTableRow(metricName, result, subProject);
            result.append(StringUtils.LINE_SEPARATOR);
        }
        // Appended to ensure that several consecutive tables are recognized as
        // separate ones.
        result.append(StringUtils.LINE_SEPARATOR);
        return result.toString();
    }

    /** Append a row (for a sub project) to the table for the given metric. */
    private void appendMetricTableRow(String metricName, StringBuilder tableBuilder, String subPath) {
        // A metric missing from the schema leaves the row empty. The caller still ends it with a
        // line separator.
        int metricIndex = schema.getValuePosition(metricName);
        if (metricIndex == -1) {
            getLogger().error("Ignoring unknown metric: " + metricName);
            return;
        }

        tableBuilder.append(subPath);
        tableBuilder.append(";");

        MetricDirectoryEntry headEntry = headMetrics.get(subPath);
        MetricDirectoryEntry baselineEntry = baselineMetrics.get(subPath);
        MetricDirectorySchemaEntry schemaEntry = schema.getEntry(metricIndex);
        switch (schemaEntry.getValueType()) {
            case ASSESSMENT:
                appendAssessmentValues(tableBuilder, headEntry, baselineEntry, metricIndex);
                break;
            case NUMERIC:
                appendNumericMetricValues(subPath, tableBuilder, schemaEntry, headEntry,
                        baselineEntry, metricIndex);
                break;
            // Only assessment and numeric metrics can be shown in a drilldown table.
            default:
                throw new IllegalStateException(
                        "Unsupported metric value type: " + schemaEntry.getValueType());
        }
    }

    /**
     * Appends information about the head and the baseline assessment in the
     * format: red% (delta); red or yellow% (delta); assessment; trend. The
     * deltas are relative deltas. Nothing is appended if either assessment is
     * empty.
     */
    private static void appendAssessmentValues(StringBuilder tableBuilder, MetricDirectoryEntry headEntry,
                                               MetricDirectoryEntry baselineEntry, int metricIndex) {
        Assessment assessmentHead = (Assessment) headEntry.getValue(metricIndex);
        Assessment assessmentBaseline = (Assessment) baselineEntry.getValue(metricIndex);
        int overallHead = assessmentHead.getSize();
        int overallBaseline = assessmentBaseline.getSize();
        // With an empty assessment on either side, the row holds only the path and ";", with no
        // value fields.
        if (overallHead == 0 || overallBaseline == 0) {
            return;
        }

        // The cast comes before the division so the result is not an integer quotient. Without it,
        // 3 red of 10 would give 0 instead of 0.3.
        double redHead = (double) assessmentHead.getColorFrequency(ETrafficLightColor.RED) / overallHead;
        double redBaseline = (double) assessmentBaseline.getColorFrequency(ETrafficLightColor.RED)
                / overallBaseline;
        double redDelta = redHead - redBaseline;
        tableBuilder.append(formatPercentage(redHead));
        appendAssessmentDeltaValue(tableBuilder, redDelta);
        tableBuilder.append(";");

        // Casting the first frequency makes the sum and the division floating point.
        double yellowRedHead = ((double) assessmentHead.getColorFrequency(ETrafficLightColor.YELLOW)
                + assessmentHead.getColorFrequency(ETrafficLightColor.RED)) / overallHead;
        double yellowRedBaseline = ((double) assessmentBaseline.getColorFrequency(ETrafficLightColor.YELLOW)
                + assessmentBaseline.getColorFrequency(ETrafficLightColor.RED)) / overallBaseline;
        tableBuilder.append(formatPercentage(yellowRedHead));
        double yellowDelta = yellowRedHead - yellowRedBaseline;
        appendAssessmentDeltaValue(tableBuilder, yellowDelta);
        tableBuilder.append(";");

        appendFullAssessment(tableBuilder, assessmentHead);
        tableBuilder.append(";");
        appendDeltaAssessment(tableBuilder, redDelta, yellowDelta);
    }

    /** Appends the given delta. Format is (+/-x%), (+x%) or (-x%). */
    private static void appendAssessmentDeltaValue(StringBuilder tableBuilder, double delta) {
        tableBuilder.append(" (");
        // A delta within the epsilon is shown as "+/-" and forced to 0, so that a tiny negative
        // value never prints as "-0.0%". For example, 0.0004 gives " (+/-0.0%)" and 0.02 gives "
        // (+2.0%)".
        if (Math.abs(delta) <= ASSESSMENT_TREND_EPSILON) {
            tableBuilder.append("+/-");
            delta = 0;
        } else if (delta > 0) {
            tableBuilder.append("+");
        }
        tableBuilder.append(formatPercentage(delta));
        tableBuilder.append(")");
    }

    /**
     * Appends information about the head and the baseline value. The format for
     * the head value is: a (+/-b) t s where a is the head value, b is the
     * relevant delta between head and baseline, t is the assessment of the head
     * value and s is the assessment of the delta.
     */
    private void appendNumericMetricValues(String project, StringBuilder tableBuilder,
                                           MetricDirectorySchemaEntry schemaEntry, MetricDirectoryEntry headEntry,
                                           MetricDirectoryEntry baselineEntry, int metricIndex) {
        double valueHead = (Double) headEntry.getValue(metricIndex);
        double valueBaseline = (Double) baselineEntry.getValue(metricIndex);

        // This uses the same format as the summary, so ratio metrics appear as percentages and
        // others with at most one fraction digit.
        String valueHeadFormatted = formatNumericValue(schemaEntry, valueHead);
        tableBuilder.append(valueHeadFormatted);
        tableBuilder.append(" (");

        int trend = 0;
        double delta = valueHead - valueBaseline;
        // Small changes show as "+/-0" in the metric's format and get trend 0, so that noise is
        // not reported as a trend.
        if (isRelevantNumericMetricDelta(delta, schemaEntry)) {
            if (delta > 0) {
                trend = -1;
                tableBuilder.append("+");
            } else {
                trend = 1;
            }
            tableBuilder.append(formatNumericValue(schemaEntry, delta));
        } else {
            tableBuilder.append("+/-" + formatNumericValue(schemaEntry, 0));
            trend = 0;
        }
        tableBuilder.append(");");
        // The threshold is looked up by the schema name. The head value is read for this sub
        // project, not the main project.
        appendFullAssessmentForNumericMetric(project, tableBuilder, schemaEntry.getName());
        tableBuilder.append(";");
        tableBuilder.append(trend);
    }

    /**
     * A delta of a numeric metric is relevant in three cases: <br>
     * <ul>
     * <li>1. The delta is at least the epsilon for percentage numeric
     * metrics.</li>
     * <li>2. The delta is at least 0.1 for the code anomalies density.</li>
     * <li>3. The delta is at least one for all other numeric metrics.</li>
     * </ul>
     */
    private static boolean isRelevantNumericMetricDelta(double delta, MetricDirectorySchemaEntry schemaEntry) {
        // For ratio metrics 0.001 is 0.1 percentage points, the step of the percent format. For
        // example, 10.00% to 10.05% is not relevant and prints as "+/-0.0%".
        if (schemaEntry.hasProperty(EMetricProperty.RATIO_METRIC)) {
            return Math.abs(delta) >= ASSESSMENT_TREND_EPSILON;
        }
        // 0.1 matches the single fraction digit of the decimal format used for the anomaly
        // density.
        if (schemaEntry.getName().equals(CODE_ANOMALIES_DENSITY)) {
            return Math.abs(delta) >= 0.1;
        }
        // Other numeric metrics here are counts, so only whole-unit changes are relevant. A delta
        // of 0.5 is shown as "+/-0".
        return Math.abs(delta) >= 1;
    }

}
