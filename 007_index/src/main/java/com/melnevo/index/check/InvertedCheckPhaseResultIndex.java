package com.melnevo.index.check;

import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Inverted version of the {@link CheckPhaseResultIndex}. Can query results by values instead of paths. We store all
 * extracted values in a map of lists where we accumulate the paths and optional additional information for each value.
 */
@Index(name = InvertedCheckPhaseResultIndex.NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS })
public class InvertedCheckPhaseResultIndex extends CheckPhaseResultIndexBase implements IProjectIndex {

	/** Index name. */
	public static final String NAME = "inv-check-phase-results";

	/** Constructor. */
	public InvertedCheckPhaseResultIndex(IStore store) {
		super(store);
	}

	@Override
	protected boolean abbreviateKeyPart() {
		return false;
	}

	/**
	 * Returns the cached extracted values of the given phase for the given value.
	 */
	public <D extends Serializable> List<IExtractedValue<D>> getValuesCached(
			Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass, String value) throws StorageException {
		return getValuesCachedInternal(phaseClass, value);
	}

	/**
	 * Returns all keys of a registered phase
	 */
	public List<String> getAllKeysCached(Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass)
			throws StorageException {
		return getKeysCachedInternal(phaseClass);
	}

	/**
	 * Returns all values for the given phase and each of the given values as keys.
	 */
	public List<List<RawExtractedValue<?>>> getRawValues(String phase, List<String> plainValues)
			throws StorageException {
		// All keys are read with a single store call.
		int phaseId = getPhaseId(phase);
		List<byte[]> values = store
				.get(CollectionUtils.map(plainValues, plain -> makeKeyForValue(phaseId, plain)));
		List<List<RawExtractedValue<?>>> result = new ArrayList<>();
		for (int i = 0; i < plainValues.size(); ++i) {
			String plainValue = plainValues.get(i);
			// A value without a stored entry yields an empty list, so the result always holds one
			// list per input value, in input order.
			if (values.get(i) == null) {
				result.add(new ArrayList<>());
			} else {
				result.add(deserializeValueList(values.get(i), plainValue));
			}
		}

		return result;
	}

	@Override
	protected <D extends Serializable> RawExtractedValue<D> createRawExtractedValue(String pathOrValue,
			String firstString, D additionalInformation) {
		// The string read from the stored list is passed first and the key's value second. In this
		// index, insertRawValues stores uniform paths in the list.
		return new RawExtractedValue<>(firstString, pathOrValue, additionalInformation);
	}

	/**
	 * Inserts all values for the given phase, keyed by their plain value. See also
	 * {@link CheckPhaseResultIndexBase#serializeValueList}.
	 */
	public void insertRawValues(String phase, Map<String, List<RawExtractedValue<?>>> rawValuesListByPlainValue)
			throws StorageException {
		int phaseId = getPhaseId(phase);

		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (Map.Entry<String, List<RawExtractedValue<?>>> entry : rawValuesListByPlainValue.entrySet()) {
			// There is one key per plain value. Its list stores each entry's uniform path and
			// additional information.
			keysValues.add(makeKeyForValue(phaseId, entry.getKey()),
					serializeValueList(entry.getValue(), RawExtractedValue::getUniformPath,
							RawExtractedValue::getAdditionalInformation));
		}

		// All key-value pairs are written with a single put.
		store.put(keysValues);
	}

}
