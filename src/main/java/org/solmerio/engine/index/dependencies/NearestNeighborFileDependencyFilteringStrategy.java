package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Keeps the candidate files nearest to the depending file in the folder tree, i.e. those sharing the longest folder
 * prefix with it (e.g. the copy of a type in the same module rather than a copy in another module).
 */
public class NearestNeighborFileDependencyFilteringStrategy implements IFileDependencyFilteringStrategy {

	/** {@inheritDoc} */
	@Override
	public Collection<String> filterDependencies(TokenElementInfo tokenElementInfo, Set<String> candidatePaths) {
		String[] ownSegments = tokenElementInfo.getUniformPath().split("/");
		int bestCommonSegments = -1;
		List<String> nearest = new ArrayList<>();
		for (String candidate : candidatePaths) {
			int commonSegments = countCommonFolderSegments(ownSegments, candidate.split("/"));
			if (commonSegments > bestCommonSegments) {
				bestCommonSegments = commonSegments;
				nearest.clear();
			}
			if (commonSegments == bestCommonSegments) {
				nearest.add(candidate);
			}
		}
		return nearest;
	}

	/** Returns the number of leading folder segments (not the file names) the two paths share. */
	private static int countCommonFolderSegments(String[] first, String[] second) {
		int count = 0;
		while (count < first.length - 1 && count < second.length - 1 && first[count].equals(second[count])) {
			count++;
		}
		return count;
	}
}
