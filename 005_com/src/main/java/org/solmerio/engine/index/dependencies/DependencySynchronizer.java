/*
 * Incrementally rebuilds the file, inverse and type dependency indexes from the changes in the
 * type delta and the external dependency delta. process turns the type delta into deleted and
 * modified paths and drops the StructuredText variable writes of those files. It then works out
 * which files need recomputing, re-extracts their dependencies and writes the results back.
 * setTypeIndex and setExternalDependencyIndex supply the indexes and deltas that process reads.
 * For each file, the flow is: a language-specific extractor yields type dependencies, externally
 * uploaded dependencies are appended, and getFileDependencies maps type names to file paths
 * through the type index.
 */
package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.iec.StructuredTextDependencyExtractor;
import org.solmerio.engine.index.dependencies.iec.StructuredTextVariableWriteIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/** {@SolmeRio.Doc} */
@ASolmeRioProcessor(description = "Processor for synchronizing the dependency index")
public class DependencySynchronizer extends SolmeRioProcessorBase {

	/** {@SolmeRio.Doc} */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The index holding the source files")
	public TokenElementIndex contentIndex;

	/** {@SolmeRio.Doc} */
	private TypeIndex typeIndex;

	/** {@SolmeRio.Doc} */
	@ASolmeRioFieldParameter(parameter = "method-to-type-map", attribute = "r-index", description = "The index holding the method to type mapping.")
	public MethodToTypeMappingIndex methodToTypeMappingIndex;

	/** {@SolmeRio.Doc} */
	private KeyDelta typeDelta;

	/** {@SolmeRio.Doc} */
	private ExternalDependencyIndex externalDependencyIndex;

	/** {@SolmeRio.Doc} */
	private KeyDelta externalDependencyDelta;

	/** {@SolmeRio.Doc} */
	@ASolmeRioFieldParameter(parameter = "dependencies", attribute = "rw-index", description = "The dependency index to write to.")
	public DependencyListIndex dependencyIndex;

	/** {@SolmeRio.Doc} */
	@ASolmeRioFieldParameter(parameter = "inverse-dependencies", attribute = "rw-index", description = "The inverse dependency index to write the to")
	public DependencyListIndex inverseDependencyIndex;

	/** {@SolmeRio.Doc} */
	@ASolmeRioFieldParameter(parameter = "type-dependencies", attribute = "rw-index", description = "The type dependency index to write to.")
	public TypeDependencyIndex typeDependencyIndex;

	/** {@SolmeRio.Doc} */
	@ASolmeRioFieldParameter(parameter = "project-modules", attribute = "r-index", description = "The index holding the project modules")
	public ProjectModuleIndex projectModuleIndex;

	/** {@SolmeRio.Doc} */
	@ASolmeRioFieldParameter(parameter = "third-party-dependencies", optional = true, attribute = "include", description = "Wether to include third-party dependencies")
	public boolean includeThirdPartyDependencies;

	/** {@SolmeRio.Doc} */
	@ASolmeRioFieldParameter(parameter = "structured-text-variable-writes", attribute = "rw-index", description = "The index holding the variable dependencies in StructuredText code")
	public StructuredTextVariableWriteIndex stVariableWriteIndex;

	/** {@SolmeRio.Doc} */
	@ASolmeRioParameter(name = "types", minOccurrences = 1, maxOccurrences = 1, description = "The type index with information on the type names")
	public void setTypeIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index") TypeIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta delta) {
		// The delta is read by process and getPathsToUpdate. The index resolves type names to
		// files and lists all files when an external library changes.
		typeIndex = index;
		typeDelta = delta;
	}

	/** {@SolmeRio.Doc} */
	@ASolmeRioParameter(name = "external-dependencies", minOccurrences = 1, maxOccurrences = 1, description = "The external dependency index")
	public void setExternalDependencyIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index") ExternalDependencyIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta delta) {
		externalDependencyIndex = index;
		externalDependencyDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// 1. Remember paths of elements in the delta that have been deleted or
		// modified
		List<String> deletedPaths = TypeIndex
				.getUniformPathsFromDelta(typeDelta
						.getDeletedKeysAsStrings());

		// Added and changed keys are treated alike as modified paths.
		List<String> modifiedPaths = TypeIndex
				.getUniformPathsFromDelta(typeDelta
						.getAddedOrChangedKeysAsStrings());

		// A set, so a path reported both as modified and as deleted appears once.
		Set<String> modifiedOrDeletedPaths = CollectionUtils.unionSet(
				modifiedPaths,
				deletedPaths);

		// 1a. Cleanup variable write index
		List<TokenElementInfo> values = contentIndex
				.getValues(new ArrayList<>(modifiedOrDeletedPaths));
		// The returned list may contain null entries, which are skipped. Writes of changed or
		// removed IEC 61131 files are unregistered here, and the still-present ones are registered
		// again in collectDependencies.
		for (TokenElementInfo element : values) {
			if (element != null
					&& element.getLanguage() == ELanguage.IEC61131) {
				StructuredTextDependencyExtractor.unregisterVariableWrites(
						element, stVariableWriteIndex);
			}
		}

		// 2. Get paths of all files that need updating
		Set<String> pathsToUpdate = getPathsToUpdate(deletedPaths, modifiedPaths);

		// 3. Get all current dependencies for these paths
        PairList<String, ArrayList<String>> fileDependencies = new PairList<>();
		PairList<String, ArrayList<TypeDependencies>> typeDependencies = new PairList<>();
		// Both pair lists are filled keyed by uniform path; each file that gets an extractor adds
		// one entry to each list.
		collectDependencies(pathsToUpdate, fileDependencies, typeDependencies);

		// 4. Update file dependencies. We have to remove the inverse
		// dependencies of all elements that were deleted, whose status changed or that are recomputed
		DependencyIndexBase.removeInverseDependencies(dependencyIndex, inverseDependencyIndex,
				new ArrayList<>(CollectionUtils.unionSet(modifiedOrDeletedPaths, pathsToUpdate)));
		// Deleted paths are dropped from all three indexes. Recomputed paths are not removed here;
		// they are written by the setValues calls below.
		dependencyIndex.removeValues(deletedPaths);
		inverseDependencyIndex.removeValues(deletedPaths);
		typeDependencyIndex.removeValues(deletedPaths);

		typeDependencyIndex.setValues(typeDependencies);
		dependencyIndex.setValues(fileDependencies);
		// The inverse entries of every recomputed path were removed above, so the inverse index is
		// rebuilt from the fresh file dependencies only.
		DependencyIndexBase.updateInverseDependencies(inverseDependencyIndex,
				fileDependencies);

		return null;
	}

	/**
	 * Returns the paths that have to be updated based on the passed deleted and
	 * modified paths.
	 *
	 * @throws StorageException
	 */
	private Set<String> getPathsToUpdate(List<String> deletedPaths,
			List<String> modifiedPaths) throws StorageException {
		Set<String> pathsToUpdate;
		// When an external library changes, any file may resolve types differently, so every file
		// known to the type index is recomputed.
		if (TypeIndex.isExternalLibraryDelta(typeDelta)) {
			// all elements needs to be updated, if an external library changes
			pathsToUpdate = new HashSet<>(
					typeIndex.getAllFiles());
		} else {
			// only files in the delta and their inverse deps need to be updated
			pathsToUpdate = new HashSet<>(modifiedPaths);
			// Files that referenced a deleted file must be recomputed. This reads
			// inverseDependencyIndex before process removes entries from it, so the call order in
			// process matters.
			pathsToUpdate.addAll(getInverseDependencies(deletedPaths));
			// For example, deleting A with B depending on it gives modified {} and inverse {B}, so
			// the result is {B}. A itself is never recomputed, even if it appeared as its own
			// dependent.
			pathsToUpdate.removeAll(deletedPaths);
		}

		// In both branches, files whose uploaded external dependency infos were added, changed or
		// deleted are also recomputed, with index keys converted to uniform paths.
		pathsToUpdate.addAll(PartitionedIndexBase.getUniformPaths(externalDependencyDelta
				.getAddedOrChangedKeysAsStrings()));
		pathsToUpdate.addAll(PartitionedIndexBase.getUniformPaths(externalDependencyDelta
				.getDeletedKeysAsStrings()));

		return pathsToUpdate;
	}

	/**
	 * Collects the types of dependencies for the passed path, if possible using
	 * the passed file elements. This method will update the passed dependency
	 * maps.
	 */
	private void collectDependencies(
			Collection<String> paths,
			PairList<String, ArrayList<String>> fileDependencies,
			PairList<String, ArrayList<TypeDependencies>> typeDependencies)
			throws StorageException, SolmeRioException {
		// Built once and shared by all files in this batch.
		TypeLookupEnvironmentFactory lookupFactory = new TypeLookupEnvironmentFactory(
				typeIndex, methodToTypeMappingIndex, projectModuleIndex);
		ArrayList<String> pathList = new ArrayList<>(paths);
		// Entries line up with pathList and may be null.
		List<TokenElementInfo> elements = contentIndex.getValues(pathList);
		// The first pass registers variable writes for all IEC 61131 elements before the second
		// loop extracts dependencies from any element.
		for (TokenElementInfo element : elements) {
			if (element != null && element.getLanguage() == ELanguage.IEC61131) {
				IDependencyExtractor extractor = DependencyAnalysisFactory
						.createDependencyExtractor(element.getLanguage());
				// The cast happens only when the factory returns a StructuredText extractor; for
				// any other result, nothing is registered.
				if (extractor instanceof StructuredTextDependencyExtractor) {
					((StructuredTextDependencyExtractor) extractor).setStVariableDependencyIndex(stVariableWriteIndex);
					((StructuredTextDependencyExtractor) extractor).registerVariableWrites(element, getLogger());
				}
			}
		}
		// One lookup across all partitions for every path in the batch, which the per-element
		// calls then share.
		ListMap<String, ExternalDependencyInfo> dependencyInfos = externalDependencyIndex
				.getAllDependenciesForFiles(pathList);
		for (TokenElementInfo element : elements) {
			if (element == null) {
				continue;
			}
			collectDependencies(element, fileDependencies, typeDependencies,
					lookupFactory, dependencyInfos);
		}
	}

	/**
	 * Collects the types of dependencies for the passed type descriptor, if
	 * possible using the passed file element. This method will update the
	 * passed dependency maps.
	 */
	private void collectDependencies(TokenElementInfo element,
			PairList<String, ArrayList<String>> fileDependencies,
			PairList<String, ArrayList<TypeDependencies>> typeDependencies,
			TypeLookupEnvironmentFactory lookupFactory,
			ListMap<String, ExternalDependencyInfo> dependencyInfos)
			throws StorageException, SolmeRioException {
		String path = element.getUniformPath();

		ELanguage language = element.getLanguage();

		IDependencyExtractor extractor = DependencyAnalysisFactory
				.createDependencyExtractor(language);
		// Languages without an extractor add no entry to either list, so their stored dependencies
		// are left unwritten.
		if (extractor == null) {
			return;
		}

		ITypeLookupEnvironment lookupEnvironment = lookupFactory
				.getLookupEnvironment(path, language);
		// Copied into a mutable list because collectExternallyUploadedDependencies may append to
		// it. Only the content index is passed for extraction; the third-party flag comes from the
		// parameter.
		List<TypeDependencies> dependencies = new ArrayList<>(
				extractor.extractDependencies(element,
						new DependencyExtractionIndexes(contentIndex, null, null, null, null, null), lookupEnvironment,
						new DependencyExtractionSettings(includeThirdPartyDependencies, false), getLogger()));

		collectExternallyUploadedDependencies(path, dependencies,
				dependencyInfos);

		// A separate copy is stored, so the type dependency entry is independent of the list
		// passed on to getFileDependencies.
		typeDependencies.add(path, new ArrayList<>(dependencies));
		fileDependencies.add(path, getFileDependencies(element, dependencies));
	}

	/** Adds externally uploaded dependency information if available. */
	private static void collectExternallyUploadedDependencies(String path,
			List<TypeDependencies> dependencies,
			ListMap<String, ExternalDependencyInfo> dependencyInfos) {
		List<ExternalDependencyInfo> externalDependencyInfos = dependencyInfos
				.getCollection(path);
		// A path with no uploaded infos in any partition gets nothing appended.
		if (externalDependencyInfos == null
				|| externalDependencyInfos.isEmpty()) {
			return;
		}

		// Locations are grouped by target across all infos and all their dependencies for this
		// path, so a target reported in two partitions yields one key with both location lists.
		ListMap<String, TextRegionLocation> dependencyLocations = new ListMap<>();

		for (ExternalDependencyInfo externalDependencyInfo : externalDependencyInfos) {
			for (ExternalDependencyInfo.Dependency externalDependency : externalDependencyInfo
					.getDependencies()) {
				dependencyLocations.addAll(externalDependency.getTarget(),
						externalDependency.getLocations());
			}
		}

		// All uploaded dependencies are added as one extra TypeDependencies with the file's own
		// path as its source.
		dependencies.add(new TypeDependencies(path, dependencyLocations));
	}

	/**
	 * Takes one {@link TokenElementInfo} and gives back all file references,
	 * excluding references to the file itself
	 *
	 * @throws StorageException
	 */
	private ArrayList<String> getFileDependencies(
			TokenElementInfo tokenElementInfo,
			List<TypeDependencies> dependencies) throws StorageException {
		// The strategy is chosen per language and filters the resolved paths for each dependency.
		IFileDependencyFilteringStrategy typeDependencyMappingStrategy = DependencyAnalysisFactory
				.createTypeDependencyMappingStrategy(tokenElementInfo
						.getLanguage());

		Set<String> result = new HashSet<>();

        List<String> dependencyList = new ArrayList<>();
		// All targets are flattened in order and duplicates are kept, so position i of
		// dependencyList matches position i of files.
		for (TypeDependencies dependency : dependencies) {
			dependencyList.addAll(dependency.getDependencies());
		}

		// One entry per requested type name, matched by index.
		List<List<String>> files = typeIndex.getFilesForTypes(dependencyList);
		for (int i = 0; i < dependencyList.size(); ++i) {
			List<String> uniformPaths = files.get(i);
			if (uniformPaths == null || uniformPaths.isEmpty()) {
				// An unresolved name is kept as the raw type name, not as a path, and only when
				// third-party dependencies are included; otherwise it is dropped.
				if (includeThirdPartyDependencies) {
					result.add(dependencyList.get(i));
				}
			} else {
				Set<String> paths = new HashSet<>(uniformPaths);
				// Self-references are removed. For example, a type found in A and B, referenced
				// from A, passes {B} to the filter.
				paths.remove(tokenElementInfo.getUniformPath());
				result.addAll(typeDependencyMappingStrategy
						.filterDependencies(tokenElementInfo, paths));
			}
		}

		// The set removes duplicates across dependencies, and sorting gives a stable order for the
		// stored value.
		return new ArrayList<>(CollectionUtils.sort(result));
	}

	/** Returns the list of inverse dependencies for the passed elements. */
	private List<String> getInverseDependencies(List<String> uniformPaths)
			throws StorageException {
		ArrayList<String> result = new ArrayList<>();

		// Paths without an inverse entry yield null and are skipped. Duplicates across paths may
		// remain; the caller's set removes them.
		for (ArrayList<String> value : inverseDependencyIndex
				.getValues(uniformPaths)) {
			if (value != null) {
				result.addAll(value);
			}
		}

		return result;
	}
}
