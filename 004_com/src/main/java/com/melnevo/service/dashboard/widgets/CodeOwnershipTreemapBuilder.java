package com.melnevo.service.dashboard.widgets;

import com.melnevo.index.code_ownership.CodeOwnershipData;
import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.service.metrics.treemap.builder.NumericValueTreeMapBuilderBase;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Implements a {@link CodeOwnershipData} treemap builder. It uses the number of authors per file as color and the
 * area metric as
 * area.
 */
public class CodeOwnershipTreemapBuilder extends NumericValueTreeMapBuilderBase<Integer> {

	/** The code ownership index. */
	private final CodeOwnershipIndex codeOwnership;

	/** Whether mergers are left out when counting the authors. */
	private final boolean excludeMergeCommits;

	/** Whether the Melnevo import author is left out when counting the authors. */
	private final boolean excludeImportCommits;

	/**
	 * Resolves the author aliases from the {@link CodeOwnershipData} to usernames.
	 */
	private UserAliasLookup userAliasLookup;

	/**
	 * Maps file paths to architecture paths and is only consulted for architecture artifact paths.
	 */
	private final MetricsToArchitectureMetricsMappingIndex mappingIndex;


	/** Constructor */
	protected CodeOwnershipTreemapBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema,
			int areaMetricIndex, Object colorMetricDefaultValue, Color baseColor, ILogger logger,
			CodeOwnershipIndex codeOwnership, boolean excludeMergeCommits, boolean excludeImportCommits,
			UserAliasLookup userAliasLookup, MetricsToArchitectureMetricsMappingIndex mappingIndex) {
		super(includePattern, excludePattern, metricDirectoryIndex, metricDirectorySchema, areaMetricIndex, colorMetricDefaultValue,
				baseColor, logger);
		this.codeOwnership = codeOwnership;
		this.excludeMergeCommits = excludeMergeCommits;
		this.excludeImportCommits = excludeImportCommits;
		this.userAliasLookup = userAliasLookup;
		this.mappingIndex = mappingIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected Map<String, Integer> calculateValues(String path) throws StorageException {
		PairList<String, CodeOwnershipData> ownershipEntries;

		// Architecture paths have no ownership entries of their own, so they are first mapped to
		// the underlying files.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(path)) {
			ownershipEntries = loadCodeOwnershipDataForArchitecturePath(path);
		} else {
			// A prefix match, so a directory path collects every file below it.
			ownershipEntries = codeOwnership.getEntriesStartingWith(path);
		}

		CounterSet<String> result = new CounterSet<>();
		// Each file counts its distinct resolved usernames, so several aliases of one person count
		// once. Example: aliases "a" and "b" resolving to the same user give 1. If several files
		// map to the same architecture path, their counts add up.
		ownershipEntries.forEach((file, data) -> result.inc(file, getUsernames(data, userAliasLookup).size()));
		return result.toMap();
	}

	/**
	 * Transforms an architecture path into a {@link PairList} with architecture paths and {@link CodeOwnershipData}.
	 *
	 * @param architecturePath
	 * 		Path to an architecture element.
	 * @return a {@link PairList} with the architecture paths of the mapped files and their {@link CodeOwnershipData}
	 */
	private PairList<String, CodeOwnershipData> loadCodeOwnershipDataForArchitecturePath(String architecturePath)
			throws StorageException {
		Map<String, String> pathToArchitecturePath = ArchitectureMetricsUtils.getRecursivePathMappings(mappingIndex,
				architecturePath);
		// A list copy fixes the key order for the index-based pairing below.
		List<String> paths = new ArrayList<>(pathToArchitecturePath.keySet());
		List<CodeOwnershipData> codeOwnerShipData = codeOwnership.getValues(paths);
		PairList<String, CodeOwnershipData> ownershipEntries = new PairList<>(paths.size());
		for (int i = 0; i < paths.size(); i++) {
			// Relies on getValues returning values in the same order as paths. Entries are keyed
			// by the architecture path, not the file path, so the results line up with the
			// requested architecture element.
			ownershipEntries.add(pathToArchitecturePath.get(paths.get(i)), codeOwnerShipData.get(i));
		}
		return ownershipEntries;
	}

	/**
	 * Aggregates and returns the resolved usernames of all the authors involved in this file. If flags provided to the
	 * service are true, mergers, or the Melnevo import author are excluded.
	 *
	 * @param ownershipData
	 * 		Code ownership data which includes individual entries for different involved commits
	 * @return The set of resolved usernames of the authors
	 */
	private Set<String> getUsernames(CodeOwnershipData ownershipData, UserAliasLookup userAliasLookup) {
		Set<String> authors;
		if (excludeMergeCommits) {
			// getCommitters leaves out mergers, while the other branch includes them.
			authors = ownershipData.getCommitters();
		} else {
			authors = ownershipData.getCommittersAndMergers();
		}

		if (excludeImportCommits) {
			// The import author is matched by this exact name before alias resolution.
			authors.remove("Melnevo import");
		}

		Set<String> resolvedUsers = new HashSet<>();
		// Aliases that resolve to the same user collapse into one set entry.
		authors.forEach(u -> resolvedUsers.add(userAliasLookup.resolveAlias(u)));

		return resolvedUsers;
	}
}
