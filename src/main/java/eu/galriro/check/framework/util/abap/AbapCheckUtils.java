package eu.galriro.check.framework.util.abap;

import java.util.List;

/**
 * Utility methods for ABAP sources.
 */
public final class AbapCheckUtils {

	/** The meta comment that marks function modules as remote enabled (RFC). */
	private static final String RFC_ENABLEMENT_META_COMMENT = "*#$#* melnevo-meta[rfc-enabled] *#$#*";

	/** No instances. */
	private AbapCheckUtils() {
	}

	/** Returns whether the last line of the source is the meta comment for RFC enablement. */
	public static boolean hasMetaCommentForRfcEnablement(List<String> lines) {
		return !lines.isEmpty() && RFC_ENABLEMENT_META_COMMENT.equals(lines.get(lines.size() - 1).trim());
	}
}
