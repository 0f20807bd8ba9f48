package org.solmerio.lib.commons.string;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Converts regions of character offsets into regions of lines. */
public class LineOffsetUtils {

	/** Returns the lines (1-based, inclusive) that the offset region covers. */
	public static LineBasedRegion convertToLineRegion(OffsetBasedRegion region, LineOffsetConverter converter) {
		return new LineBasedRegion(converter.getLine(region.getStart()), converter.getLine(region.getEnd()));
	}

	/** Returns the lines (1-based, inclusive) that each offset region of the text covers. */
	public static List<LineBasedRegion> convertToLineRegions(List<OffsetBasedRegion> regions, String text) {
		LineOffsetConverter converter = new LineOffsetConverter(text);
		List<LineBasedRegion> result = new ArrayList<>(regions.size());
		for (OffsetBasedRegion region : regions) {
			result.add(convertToLineRegion(region, converter));
		}
		return result;
	}
}
