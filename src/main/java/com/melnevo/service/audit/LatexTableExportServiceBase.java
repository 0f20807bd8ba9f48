package com.melnevo.service.audit;

import com.melnevo.service.audit.latex.ProjectDataAccessor;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Base class of the services that export metrics of projects as LaTeX tables: one table per
 * {@link EAuditExportTable}, one row per metric.
 */
public abstract class LatexTableExportServiceBase extends SolmeRioServiceBase {

	/** The parameter naming the language. */
	private static final String LANGUAGE_PARAMETER = "language";

	/** The parameter naming the tables. */
	private static final String TABLE_TYPES_PARAMETER = "tableTypes";

	/** Returns the language named by the query. */
	protected static EAuditExportLanguage getLanguage(HttpQuery query) throws BadRequestException {
		query.requireParameter(LANGUAGE_PARAMETER);
		return parse(EAuditExportLanguage.class, query.getStringParameter(LANGUAGE_PARAMETER));
	}

	/** Returns the tables named by the query, in the given order. */
	protected static List<EAuditExportTable> getAuditExportTableTypes(HttpQuery query) throws BadRequestException {
		query.requireParameter(TABLE_TYPES_PARAMETER);
		List<EAuditExportTable> tables = new ArrayList<>();
		for (String name : query.getStringListParameter(TABLE_TYPES_PARAMETER)) {
			tables.add(parse(EAuditExportTable.class, name.trim()));
		}
		return tables;
	}

	/** Returns the constant of the enum with the given name (ignoring case). */
	private static <T extends Enum<T>> T parse(Class<T> enumType, String name) throws BadRequestException {
		T constant = EnumUtils.valueOfIgnoreCase(enumType, name);
		if (constant == null) {
			throw new BadRequestException("Unknown " + enumType.getSimpleName() + ": " + name);
		}
		return constant;
	}

	/** Returns the accessor of the current metric values of the given path in the given project. */
	protected ProjectDataAccessor getProjectDataAccessor(String projectId, String label, String uniformPath)
			throws StorageException {
		SchemaAwareStorageSystem storageSystem = getServiceInfo().getProjectStorageSystem(projectId);
		HistoryAccessOption head = HistoryAccessOption.readHeadUnbranched();
		return new ProjectDataAccessor(label, uniformPath,
				ResourceServiceUtils.openMetricDirectoryIndex(uniformPath, storageSystem, head),
				ResourceServiceUtils.getMetricDirectorySchema(uniformPath, storageSystem, head));
	}

	/** Returns the given table as LaTeX tabular with the values of the accessor, missing values left empty. */
	protected static String getLatexTable(EAuditExportTable table, EAuditExportLanguage language,
			ProjectDataAccessor accessor) {
		StringBuilder latex = new StringBuilder("% " + language.getMessage(table.getCaption()) + "\n");
		latex.append("\\begin{tabular}{lr}\n\\hline\n");
		latex.append(language.getMessage(EAuditMessageKey.METRIC)).append(" & ").append(accessor.getLabel())
				.append(" \\\\\n\\hline\n");
		for (String metricName : table.getMetricNames()) {
			latex.append(metricName).append(" & ").append(formatValue(accessor.getMetricValue(metricName)))
					.append(" \\\\\n");
		}
		return latex.append("\\hline\n\\end{tabular}").toString();
	}

	/** Formats a metric value: whole numbers without, others with two decimals. */
	private static String formatValue(Object value) {
		if (!(value instanceof Number)) {
			return "";
		}
		double number = ((Number) value).doubleValue();
		if (number == Math.rint(number)) {
			return String.valueOf((long) number);
		}
		return String.format(java.util.Locale.ROOT, "%.2f", number);
	}
}
