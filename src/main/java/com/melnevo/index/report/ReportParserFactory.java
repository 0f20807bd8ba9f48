package com.melnevo.index.report;

import java.lang.reflect.InvocationTargetException;
import java.util.EnumMap;
import java.util.Map;

import org.solmerio.engine.index.shared.EReportFormat;

import com.melnevo.index.report.parser.IReportParser;

/**
 * Creates the {@link IReportParser} for a report format. The parsers are registered by class name,
 * so a format whose parser is not part of this installation fails only when it is used.
 */
public class ReportParserFactory {

	/** The class names of the parsers, by format. */
	private static final Map<EReportFormat, String> PARSER_CLASS_NAMES = new EnumMap<>(EReportFormat.class);

	static {
		PARSER_CLASS_NAMES.put(EReportFormat.ISSUE_CSV, "com.melnevo.index.report.parser.IssueCsvReportParser");
		PARSER_CLASS_NAMES.put(EReportFormat.SAP_CODE_INSPECTOR,
				"com.melnevo.index.report.parser.CodeInspectorJsonParser");
		PARSER_CLASS_NAMES.put(EReportFormat.TESTWISE_COVERAGE,
				"com.melnevo.index.report.coverage.testwise_coverage.TestwiseCoverageReportParser");
		PARSER_CLASS_NAMES.put(EReportFormat.ASTREE, "com.melnevo.service.upload.astree.AstreeReportParser");
		PARSER_CLASS_NAMES.put(EReportFormat.LLVM, "com.melnevo.index.report.coverage.LlvmCoverageReportParser");
	}

	/**
	 * Creates a new, not yet initialized parser for the format.
	 *
	 * @throws IllegalArgumentException
	 *             if there is no parser for the format
	 */
	public static IReportParser createParser(EReportFormat format) {
		String className = PARSER_CLASS_NAMES.get(format);
		if (className == null) {
			throw new IllegalArgumentException("No parser available for report format " + format);
		}
		try {
			return Class.forName(className).asSubclass(IReportParser.class).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("The parser for report format " + format + " is not available", e);
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException
				| InvocationTargetException e) {
			throw new IllegalStateException("Could not create the parser for report format " + format, e);
		}
	}
}
