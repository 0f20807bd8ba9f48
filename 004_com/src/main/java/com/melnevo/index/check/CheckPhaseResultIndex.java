package com.melnevo.index.check;

import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index that stores the values extracted by the global extraction phases for each of the elements.
 * <p>
 * For performance reasons, all of the values of one phase for one element are stored in one KVStore value. The
 * KVStore key is made from the simple name of the phase class and the uniform path of the element.
 */
@Index(name = CheckPhaseResultIndex.NAME, //
		options = { //
		EStorageOption.COMPRESSED, //
		EStorageOption.BRANCHED })
public class CheckPhaseResultIndex extends CheckResultIndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String NAME = "check-phase-results";

	/** Constructor. */
	public CheckPhaseResultIndex(IStore store) {
		super(store);
	}

	/** Removes the data of the given phases for the given paths. */
	public void remove(List<String> uniformPaths, List<Class<? extends IGlobalExtractionPhase<?, ?>>> phases)
			throws StorageException {
		// One key is built per phase and path, so removing 2 phases for 3 paths sends 6 keys in a
		// single batch call. Phases are identified only by simple class name, so phase classes
		// that share a simple name share entries.
		List<String> keys = new ArrayList<>();
		for (Class<? extends IGlobalExtractionPhase<?, ?>> phase : phases) {
			String phaseName = phase.getSimpleName();
			for (String uniformPath : uniformPaths) {
				keys.add(makeKey(phaseName, uniformPath));
			}
		}
		store.removeWithStrings(keys);
	}

	/** Stores the given extracted values. */
	public void storeValues(
			Map<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> extractedValues)
			throws StorageException {

		// All writes are collected first so they reach the store in one batch call.
		PairList<String, byte[]> keysValues = new PairList<>();

		for (Map.Entry<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> entry : extractedValues
				.entrySet()) {
			String phaseName = entry.getKey().getSimpleName();
			for (Pair<String, List<? extends IExtractedValue<?>>> entry2 : entry.getValue()) {
				String uniformPath = entry2.getFirst();
				List<? extends IExtractedValue<?>> values = entry2.getSecond();

				// The whole value list of one phase for one path is serialized into a single entry
				// under one key.
				keysValues.add(makeKey(phaseName, uniformPath), serializeValueList(values,
						IExtractedValue::getValue, IExtractedValue::getAdditionalInformation));
			}
		}

		store.putWithStrings(keysValues);
	}

	/**
	 * Returns the raw values stored for the given phase and paths. Paths without stored values are skipped.
	 */
	public List<RawExtractedValue<?>> getRawValues(String phase, List<String> paths) throws StorageException {
		// The loop below assumes the returned list lines up with paths by index and holds null
		// where a key has no entry.
		List<byte[]> values = store.getWithStrings(CollectionUtils.map(paths, uniformPath -> makeKey(phase, uniformPath)));

		List<RawExtractedValue<?>> result = new ArrayList<>();
		for (int i = 0; i < paths.size(); i++) {
			String path = paths.get(i);
			// Missing entries are skipped, so the result can be shorter than the number of paths.
			// An empty path list gives an empty result.
			if (values.get(i) != null) {
				result.addAll(deserializeValueList(values.get(i), path));
			}
		}
		return result;
	}

	/**
	 * Creates the raw extracted value.
	 */
	@Override
	protected <D extends Serializable> RawExtractedValue<D> createRawExtractedValue(String pathOrValue,
			String firstString, D additionalInformation) {
		return new RawExtractedValue<>(pathOrValue,
				firstString, additionalInformation);
	}

	/**
	 * Returns the extracted values of the given phase for the given path, with the data cast to the requested type.
	 * 
	 * <p>
	 * CAUTION: Make sure to use the same types when storing and retrieving, as the cast is not checked.
	 * </p>
	 */
	@SuppressWarnings("unchecked")
	public <D extends Serializable> List<IExtractedValue<D>> getValuesCached(
			Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass, String uniformPath) throws StorageException {

		// CAUTION: This is an unsafe cast. Generics are not available at
		// runtime, so the data type cannot be checked here.
		return (List<IExtractedValue<D>>) (List<?>) getValuesCachedInternal(phaseClass, uniformPath);
	}

}
