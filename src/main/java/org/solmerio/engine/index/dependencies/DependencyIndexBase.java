package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the indexes that store, for each file (uniform path), the list of the files (or types) it depends
 * on. Provides the maintenance of an inverse index (the files depending on a file).
 */
public abstract class DependencyIndexBase extends SerializationBasedValueIndexBase<ArrayList<String>>
		implements IProjectIndex {

	/** Constructor. */
	protected DependencyIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Removes the given files from the inverse dependencies of the files they depend on (according to the dependency
	 * index). The dependency index itself is not changed.
	 */
	public static void removeInverseDependencies(DependencyIndexBase dependencyIndex,
			DependencyIndexBase inverseDependencyIndex, List<String> uniformPaths) throws StorageException {
		Set<String> removedPaths = new HashSet<>(uniformPaths);
		Set<String> targets = new TreeSet<>();
		for (ArrayList<String> dependencies : dependencyIndex.getValues(uniformPaths)) {
			if (dependencies != null) {
				targets.addAll(dependencies);
			}
		}
		List<String> targetList = new ArrayList<>(targets);
		List<ArrayList<String>> inverseDependencies = inverseDependencyIndex.getValues(targetList);
		PairList<String, ArrayList<String>> changed = new PairList<>();
		List<String> emptied = new ArrayList<>();
		for (int i = 0; i < targetList.size(); i++) {
			ArrayList<String> sources = inverseDependencies.get(i);
			if (sources == null) {
				continue;
			}
			ArrayList<String> remaining = new ArrayList<>(sources);
			remaining.removeAll(removedPaths);
			if (remaining.isEmpty()) {
				emptied.add(targetList.get(i));
			} else if (remaining.size() != sources.size()) {
				changed.add(targetList.get(i), remaining);
			}
		}
		inverseDependencyIndex.setValues(changed);
		inverseDependencyIndex.removeValues(emptied);
	}

	/** Adds the given dependencies (file to the files it depends on) to the inverse dependency index. */
	public static void updateInverseDependencies(DependencyIndexBase inverseDependencyIndex,
			PairList<String, ? extends Collection<String>> dependencies) throws StorageException {
		Map<String, Set<String>> sourcesByTarget = new TreeMap<>();
		for (int i = 0; i < dependencies.size(); i++) {
			for (String target : dependencies.getSecond(i)) {
				sourcesByTarget.computeIfAbsent(target, key -> new TreeSet<>()).add(dependencies.getFirst(i));
			}
		}
		List<String> targets = new ArrayList<>(sourcesByTarget.keySet());
		List<ArrayList<String>> existing = inverseDependencyIndex.getValues(targets);
		PairList<String, ArrayList<String>> updated = new PairList<>();
		for (int i = 0; i < targets.size(); i++) {
			Set<String> sources = new TreeSet<>(sourcesByTarget.get(targets.get(i)));
			if (existing.get(i) != null) {
				sources.addAll(existing.get(i));
			}
			updated.add(targets.get(i), new ArrayList<>(sources));
		}
		inverseDependencyIndex.setValues(updated);
	}
}
