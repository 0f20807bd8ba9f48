package com.melnevo.index.findings.calculation;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Filters findings by their blacklisting according to an {@link EBlacklistingOption} and counts the tolerated, false
 * positive and not blacklisted findings among the filtered ones.
 */
public class FindingsBlacklistFilter {

	/** How blacklisted findings are treated. */
	private final EBlacklistingOption blacklistingOption;

	/** The blacklist entries by finding id. */
	private final Map<String, FindingBlacklistInfo> blacklistInfosById;

	/** The number of tolerated findings among the findings of the last filtering. */
	private int numberOfToleratedFindings = 0;

	/** The number of false positives among the findings of the last filtering. */
	private int numberOfFalsePositives = 0;

	/** The number of findings that are not blacklisted among the findings of the last filtering. */
	private int numberOfNonBlacklistedFindings = 0;

	/** Constructor. */
	public FindingsBlacklistFilter(EBlacklistingOption blacklistingOption,
			PairList<String, FindingBlacklistInfo> blacklistEntries) {
		this.blacklistingOption = blacklistingOption;
		this.blacklistInfosById = blacklistEntries.toMap();
	}

	/** Returns the blacklist entries of the project by finding id. */
	public static PairList<String, FindingBlacklistInfo> getBlacklist(SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem.openProjectIndex(FindingBlacklistIndex.class, historyAccessOption)
				.getAllEntries();
	}

	/**
	 * Returns the findings that pass the blacklisting option and counts the tolerated, false positive and not
	 * blacklisted ones among all given findings.
	 */
	public List<TrackedFinding> applyBlacklistFilter(List<TrackedFinding> findings) {
		numberOfToleratedFindings = 0;
		numberOfFalsePositives = 0;
		numberOfNonBlacklistedFindings = 0;
		List<TrackedFinding> result = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			FindingBlacklistInfo blacklistInfo = blacklistInfosById.get(finding.getId());
			boolean isBlacklisted = blacklistInfo != null;
			if (!isBlacklisted) {
				numberOfNonBlacklistedFindings += 1;
			} else if (blacklistInfo.getType() == EFindingBlacklistType.FALSE_POSITIVE) {
				numberOfFalsePositives += 1;
			} else if (blacklistInfo.getType() == EFindingBlacklistType.TOLERATION) {
				numberOfToleratedFindings += 1;
			}
			if (passes(isBlacklisted)) {
				result.add(finding);
			}
		}
		return result;
	}

	/** Returns whether a finding with the given blacklisting passes the blacklisting option. */
	private boolean passes(boolean isBlacklisted) {
		switch (blacklistingOption) {
		case INCLUDED:
			return true;
		case ONLY:
			return isBlacklisted;
		case EXCLUDED:
		default:
			return !isBlacklisted;
		}
	}

	/** Returns the number of tolerated findings among the findings of the last filtering. */
	public int getNumberOfToleratedFindings() {
		return numberOfToleratedFindings;
	}

	/** Returns the number of false positives among the findings of the last filtering. */
	public int getNumberOfFalsePositives() {
		return numberOfFalsePositives;
	}

	/** Returns the number of not blacklisted findings among the findings of the last filtering. */
	public int getNumberOfNonBlacklistedFindings() {
		return numberOfNonBlacklistedFindings;
	}
}
