package com.melnevo.index.external.input;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.ExternalProcessConstants;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Corrects the casing of paths contained in a {@link ExternalAnalysisImportInfoReport}.
 * */
class PathCorrector {

	private final PathLookupIndex pathLookupIndex;
	private final ILogger logger;
	private final Set<String> knownUniformPaths;
	private final CaseInsensitiveStringSet caseInsensitiveUniformPaths = new CaseInsensitiveStringSet();

	public PathCorrector(PathLookupIndex pathLookupIndex, ILogger logger, List<String> knownUniformPaths) {
		this.pathLookupIndex = pathLookupIndex;
		this.logger = logger;
		// The exact set answers "already correct". The case-insensitive set finds the known casing
		// of a path.
		this.knownUniformPaths = new HashSet<>(knownUniformPaths);
		caseInsensitiveUniformPaths.addAll(knownUniformPaths);
	}

	/**
	 * Check paths from the uploaded report for casing correctness. If a path is unknown, we search
	 * for a close match (e.g. if we know a path with different casing). This allows uploading reports with paths from
	 * e.g. Windows and still be able to assign the data to a path that we know stemmed from a Linux build.
	 */
	public Set<ImportInfoPath> correctPaths(Collection<String> uniformPaths) {
		Set<ImportInfoPath> correctedPaths = new HashSet<>();
		// Casing is corrected first, and later checks and the lookup use the corrected path.
		for (String originalPath : uniformPaths) {
			String path = correctCasing(originalPath);
			// Test artifacts, process paths and raw report paths are kept unchanged, without a
			// lookup.
			if (TestArtifactUtils.isTestArtifact(path)
					|| path.startsWith(ExternalProcessConstants.PROCESS_PATH_NAME)
					|| ExternalAnalysisImportInfoReport.isRawReportPath(path)) {
				correctedPaths.add(new ImportInfoPath(originalPath, path));
			} else {
				try {
					Optional<String> lookedUpPath = pathLookupIndex.lookupBestMatchForPath(path);
					// Without a best match, the original path maps to the corrected path.
					correctedPaths.add(new ImportInfoPath(originalPath, lookedUpPath.orElse(path)));
				} catch (StorageException e) {
					// On a storage failure this path is left out of the result. The other paths
					// are still processed.
					logger.error("Couldn't access the pathLookupIndex to return the best match for path: " + path, e);
				}
			}
		}
		return correctedPaths;
	}

	private String correctCasing(String uniformPath) {
		// only correct casing for non-test artifacts whose exact path is unknown
		if (TestArtifactUtils.isTestArtifact(uniformPath) || knownUniformPaths.contains(uniformPath)
				|| !caseInsensitiveUniformPaths.contains(uniformPath)) {
			return uniformPath;
		}
		// Returns the known casing. With "src/Foo.java" known, "SRC/foo.java" becomes
		// "src/Foo.java".
		return caseInsensitiveUniformPaths.get(uniformPath);
	}
}
