package eu.galriro.check.hana_views;

import java.util.Set;

/**
 * Constants for checks on SAP HANA views.
 */
public final class HanaViewsCheckUtil {

	/** The local names of the XML elements that define calculated attributes. */
	public static final Set<String> ELEMENTS_CALCULATED_ATTRIBUTE = Set.of("calculatedAttribute",
			"calculatedViewAttribute", "calculatedMeasure");

	/** No instances. */
	private HanaViewsCheckUtil() {
	}
}
