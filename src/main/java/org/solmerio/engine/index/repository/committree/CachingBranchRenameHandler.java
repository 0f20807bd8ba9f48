package org.solmerio.engine.index.repository.committree;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Renames branches with a {@link StringTransformation} and remembers each renaming, so that analysis names can be
 * mapped back to repository names. If several repository branches are renamed to the same name, that name is mapped
 * back to the repository branch that comes first in name order.
 */
public class CachingBranchRenameHandler implements IBranchRenameHandler {

	/** The logger. */
	private final ILogger logger;

	/** The transformation. */
	private final StringTransformation branchTransformation;

	/** The mapping from repository names to analysis names, sorted by repository name. */
	private final TreeMap<String, String> renameMapping = new TreeMap<>();

	/** The mapping from analysis names back to repository names. */
	private final Map<String, String> unrenameMapping = new HashMap<>();

	/** Creates the handler with the mapping known from earlier runs. */
	public CachingBranchRenameHandler(ILogger logger, StringTransformation branchTransformation,
			PairList<String, String> sortedRenameMapping) {
		this.logger = logger;
		this.branchTransformation = branchTransformation;
		for (int i = 0; i < sortedRenameMapping.size(); i++) {
			register(sortedRenameMapping.getFirst(i), sortedRenameMapping.getSecond(i));
		}
	}

	/** Records a renaming. */
	private void register(String branchName, String renamedBranchName) {
		renameMapping.put(branchName, renamedBranchName);
		String existing = unrenameMapping.get(renamedBranchName);
		if (existing == null || branchName.compareTo(existing) < 0) {
			unrenameMapping.put(renamedBranchName, branchName);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String renameBranch(String branchName) {
		if (branchName == null) {
			return null;
		}
		String renamed = renameMapping.get(branchName);
		if (renamed == null) {
			renamed = branchTransformation.apply(branchName);
			if (!renamed.equals(branchName)) {
				logger.info("Renaming branch " + branchName + " to " + renamed);
			}
			register(branchName, renamed);
		}
		return renamed;
	}

	/** {@inheritDoc} */
	@Override
	public String unrenameBranch(String branchName) {
		if (branchName == null) {
			return null;
		}
		return unrenameMapping.getOrDefault(branchName, branchName);
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, String> getSortedMapping() {
		PairList<String, String> result = new PairList<>();
		renameMapping.forEach(result::add);
		return result;
	}
}
