/*
 * Stores, per branch, where each .NET method lives in source, as a uniform path plus a line
 * region, keyed by assembly name and method token. Lookups take profiler features and return
 * locations in the same order. Writes cover a whole assembly at a time, either replacing its set
 * of mappings or clearing it, and the assembly's key prefix selects its entries.
 */
package com.melnevo.index.testgap.dotnet;

import eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;
import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maps profiler IDs to source locations.
 */
@Index(name = DotNetMethodMappingIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED, EStorageOption.NO_ROLLBACK })
public class DotNetMethodMappingIndex extends ValueIndexBase<SourceLocation> implements IProjectIndex {

	public static final String INDEX_NAME = "dot-net-method-mappings";

	public DotNetMethodMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the source locations for the given profiler IDs.
	 */
	public List<SourceLocation> getSourceLocations(List<ProfilerIdFeature> features) throws StorageException {
		// Builds one key per feature, in feature order, and the returned list follows that order.
		List<String> keys = CollectionUtils.map(features,
				feature -> createKey(feature.getAssemblyName(), feature.getMethodToken()));
		return getValues(keys);
	}

	/** Creates a key. */
	private static String createKey(String assemblyName, String methodToken) {
		// Only the assembly name is lowercased, so assembly names that differ only in case share
		// keys while tokens stay case-sensitive. With an empty token the result is the prefix
		// shared by all keys of the assembly.
		return assemblyName.toLowerCase() + "#!#" + methodToken;
	}

	/** Adds or replaces source location information for the given assembly. */
	public void replaceMappings(String assemblyName, PairList<String, SourceLocation> mappings) throws StorageException {
		// existing entries of the assembly that are not part of the new mappings are
		// removed, so no stale entries remain
		Map<String, byte[]> existingValues = new HashMap<>();
		// Loads every stored key and value under the assembly prefix so the new mappings can be
		// compared against them.
		store.scan(createKey(assemblyName, ""), (key, value) -> existingValues.put(StringUtils.bytesToString(key), value));

		PairList<String, byte[]> valuesToSet = new PairList<>();
		// Starts as all existing keys; each key found in the new mappings is taken out, leaving
		// only those to delete.
		Set<String> keysToRemove = new HashSet<>(existingValues.keySet());

		for(int i=0;i<mappings.size();i++) {
			String key = createKey(assemblyName, mappings.getFirst(i));

			keysToRemove.remove(key);

			byte[] value = valueToByteArray(mappings.getSecond(i));
			// Entries whose serialized bytes already match are not written again, while new keys
			// compare against null and are always written.
			if(!Arrays.equals(existingValues.get(key), value)) {
				valuesToSet.add(key, value);
			}
		}

		// Store calls are skipped when there is nothing to write or delete.
		if(!valuesToSet.isEmpty()) {
			store.putWithStrings(valuesToSet);
		}
		if(!keysToRemove.isEmpty()) {
			store.removeWithStrings(new ArrayList<>(keysToRemove));
		}
	}

	/** Removes all source location information for the given assembly. */
	public void clearAssemblyInfo(String assemblyName) throws StorageException {
		removeEntriesStartingWith(Arrays.asList(createKey(assemblyName, "")));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected byte[] valueToByteArray(SourceLocation sourceLocation) throws StorageException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos)) {
			// The layout is the path in modified UTF-8 with a two-byte length, then the region
			// start and end as four-byte ints, and byteArrayToValue reads them in the same order.
			// A path longer than 65535 encoded bytes makes writeUTF throw, which surfaces as a
			// StorageException.
			dos.writeUTF(sourceLocation.getUniformPath());
			dos.writeInt(sourceLocation.getRegion().getStart());
			dos.writeInt(sourceLocation.getRegion().getEnd());
			dos.flush();
			return baos.toByteArray();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected SourceLocation byteArrayToValue(byte[] bytes) throws StorageException {
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(bytes))) {
			String sourceFile = din.readUTF();
			// Java evaluates arguments left to right, so the first int read is the start and the
			// second is the end.
			LineBasedRegion region = new LineBasedRegion(din.readInt(), din.readInt());
			return new SourceLocation(region, sourceFile);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
}
