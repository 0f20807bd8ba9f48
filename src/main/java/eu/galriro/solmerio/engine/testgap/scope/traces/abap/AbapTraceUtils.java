package eu.galriro.solmerio.engine.testgap.scope.traces.abap;

import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Utility methods for ABAP coverage traces (SCOV).
 */
public final class AbapTraceUtils {

	/** The separators between method key and count; the last one found in a line is used. */
	private static final String[] SEPARATORS = { "->", ";", "\t", "," };

	/** No instances. */
	private AbapTraceUtils() {
	}

	/**
	 * Reads the execution counts of an SCOV coverage file: one method per line as "method key", separator ("-&gt;",
	 * ";", tab or ","), execution count. Empty lines and lines starting with '#' are ignored; counts of the same key
	 * are added up.
	 * 
	 * @throws SolmeRioException
	 *             for lines that do not have this form
	 */
	public static Map<ScovIdFeature, Long> readExecutionCounts(String content) throws SolmeRioException {
		Map<ScovIdFeature, Long> counts = new HashMap<>();
		String[] lines = content.split("\r\n|\r|\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int separatorIndex = -1;
			String separator = null;
			for (String candidate : SEPARATORS) {
				int candidateIndex = line.lastIndexOf(candidate);
				if (candidateIndex > 0 && candidateIndex > separatorIndex) {
					separatorIndex = candidateIndex;
					separator = candidate;
				}
			}
			if (separator == null) {
				throw new SolmeRioException("Invalid coverage line " + (i + 1) + ": " + line);
			}
			String key = line.substring(0, separatorIndex).trim();
			try {
				long count = Long.parseLong(line.substring(separatorIndex + separator.length()).trim());
				counts.merge(new ScovIdFeature(key), count, Long::sum);
			} catch (NumberFormatException e) {
				throw new SolmeRioException("Invalid execution count in coverage line " + (i + 1) + ": " + line, e);
			}
		}
		return counts;
	}
}
