package eu.galriro.solmerio.engine.testgap.melnevo.abap;

import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwDtpFields;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwQueryFields;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwTransformationFields;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Transforms the paths of SAP BW objects, whose segments are generated IDs, into readable paths: a segment that is
 * the ID of a transformation or data transfer process becomes "source -&gt; target", the ID of a query becomes the
 * query's InfoProvider and technical name.
 */
public class BwPathTransformation implements UnaryOperator<String> {

	/** The readable names by ID. */
	private final Map<String, String> readableNames = new HashMap<>();

	/** Constructor with the records of the BW tables RSTRAN, RSBKDTP and RSRREPDIR. */
	public BwPathTransformation(List<Map<EBwTransformationFields, String>> transformationRecords,
			List<Map<EBwDtpFields, String>> dtpRecords, List<Map<EBwQueryFields, String>> queryRecords) {
		for (Map<EBwTransformationFields, String> record : transformationRecords) {
			addName(record.get(EBwTransformationFields.TRANID), record.get(EBwTransformationFields.SOURCENAME),
					" -> ", record.get(EBwTransformationFields.TARGETNAME));
		}
		for (Map<EBwDtpFields, String> record : dtpRecords) {
			addName(record.get(EBwDtpFields.DTP), record.get(EBwDtpFields.SRC), " -> ", record.get(EBwDtpFields.TGT));
		}
		for (Map<EBwQueryFields, String> record : queryRecords) {
			addName(record.get(EBwQueryFields.GENUNIID), record.get(EBwQueryFields.INFOCUBE), "/",
					record.get(EBwQueryFields.COMPID));
		}
	}

	/** Records the readable name "first + separator + second" for the ID, if all are given. */
	private void addName(String id, String first, String separator, String second) {
		if (id == null || id.isEmpty() || first == null || second == null) {
			return;
		}
		readableNames.put(id, first + separator + second);
	}

	/** Returns the path with the segments that are known IDs replaced by readable names. */
	@Override
	public String apply(String path) {
		String[] segments = path.split("/", -1);
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < segments.length; i++) {
			if (i > 0) {
				result.append('/');
			}
			result.append(readableNames.getOrDefault(segments[i], segments[i]));
		}
		return result.toString();
	}
}
