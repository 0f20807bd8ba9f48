package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Decodes the "mappings" of JavaScript source maps (version 3): lines separated by ';', segments by ',', each
 * segment a sequence of Base64 VLQ numbers relative to the previous segment.
 */
public final class JavaScriptSourceMapUtils {

	/** The Base64 alphabet. */
	private static final String BASE64_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/** The continuation bit of a VLQ digit. */
	private static final int VLQ_CONTINUATION_BIT = 32;

	/** The bits of a VLQ digit that carry the value. */
	private static final int VLQ_VALUE_MASK = 31;

	/** The number of value bits per VLQ digit. */
	private static final int VLQ_SHIFT = 5;

	/** No instances. */
	private JavaScriptSourceMapUtils() {
	}

	/**
	 * Decodes the mappings: one list per generated line, with one entry per segment. Segments without original
	 * position (only one field) are <code>null</code>.
	 * 
	 * @throws SolmeRioException
	 *             if the mappings are not valid
	 */
	public static List<List<Base64DecodedSegment>> decodeSourceMap(String mappings) throws SolmeRioException {
		List<List<Base64DecodedSegment>> result = new ArrayList<>();
		int sourceIndex = 0;
		int originalLine = 0;
		int originalColumn = 0;
		for (String line : mappings.split(";", -1)) {
			List<Base64DecodedSegment> segments = new ArrayList<>();
			int generatedColumn = 0;
			if (!line.isEmpty()) {
				for (String segment : line.split(",", -1)) {
					List<Integer> values = decodeVlq(segment);
					if (values.isEmpty()) {
						throw new SolmeRioException("Empty segment in source map mappings");
					}
					generatedColumn += values.get(0);
					if (values.size() < 4) {
						segments.add(null);
						continue;
					}
					sourceIndex += values.get(1);
					originalLine += values.get(2);
					originalColumn += values.get(3);
					segments.add(new Base64DecodedSegment(generatedColumn, sourceIndex, originalLine + 1,
							originalColumn));
				}
			}
			result.add(segments);
		}
		return result;
	}

	/** Decodes the Base64 VLQ numbers of a segment. */
	private static List<Integer> decodeVlq(String segment) throws SolmeRioException {
		List<Integer> values = new ArrayList<>();
		int value = 0;
		int shift = 0;
		for (int i = 0; i < segment.length(); i++) {
			int digit = BASE64_CHARACTERS.indexOf(segment.charAt(i));
			if (digit < 0) {
				throw new SolmeRioException("Invalid character '" + segment.charAt(i) + "' in source map mappings");
			}
			value += (digit & VLQ_VALUE_MASK) << shift;
			if ((digit & VLQ_CONTINUATION_BIT) != 0) {
				shift += VLQ_SHIFT;
				continue;
			}
			boolean negative = (value & 1) != 0;
			value >>>= 1;
			values.add(negative ? -value : value);
			value = 0;
			shift = 0;
		}
		if (shift != 0) {
			throw new SolmeRioException("Incomplete number in source map mappings");
		}
		return values;
	}
}
