package com.melnevo.service.findings;

import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;

/**
 * Base class for services that return the findings of an element, sorted as requested by the parameters
 * {@value #SORT_BY_PARAMETER} (location, category or message; location by default) and {@value #SORT_ORDER_PARAMETER}
 * (ascending or descending).
 */
public abstract class ElementFindingsServiceBase extends FilteredFindingsServiceBase {

	/** Name of the parameter selecting the sort key. */
	public static final String SORT_BY_PARAMETER = "sort-by";

	/** Name of the parameter selecting the sort order. */
	public static final String SORT_ORDER_PARAMETER = "sort-order";

	/** Value of {@link #SORT_ORDER_PARAMETER} for descending order. */
	private static final String DESCENDING = "descending";

	/**
	 * Sorts the given findings in place as requested by the query.
	 * 
	 * @throws BadRequestException
	 *             if the sort key is unknown.
	 */
	protected void sortFindings(List<TrackedFinding> findings, HttpQuery query) throws BadRequestException {
		Comparator<TrackedFinding> comparator = getComparator(query.getStringParameter(SORT_BY_PARAMETER, "location"));
		if (DESCENDING.equalsIgnoreCase(query.getStringParameter(SORT_ORDER_PARAMETER, "ascending"))) {
			comparator = comparator.reversed();
		}
		findings.sort(comparator);
	}

	/** Returns the comparator for the given sort key. */
	private static Comparator<TrackedFinding> getComparator(String sortBy) throws BadRequestException {
		switch (sortBy.toLowerCase()) {
		case "location":
			return new TrackedFinding.TrackedFindingComparator();
		case "category":
			return new TrackedFinding.TrackedFindingCategoryAndGroupComparator();
		case "message":
			return Comparator.comparing(TrackedFinding::getMessage, Comparator.nullsFirst(Comparator.naturalOrder()))
					.thenComparing(new TrackedFinding.TrackedFindingComparator());
		default:
			throw new BadRequestException("Unknown sort key: " + sortBy);
		}
	}
}
