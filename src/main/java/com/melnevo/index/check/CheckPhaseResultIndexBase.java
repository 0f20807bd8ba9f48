package com.melnevo.index.check;

import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of indexes that store the values extracted by the global extraction phases of checks. Each entry holds
 * the list of values extracted for one key (e.g. a uniform path) by one phase; the phase is part of the key as its
 * abbreviated name. Values read by checks are cached per phase and key for the lifetime of the index instance.
 */
public abstract class CheckPhaseResultIndexBase extends IndexBase {

	/** The cached value lists by phase name and key. */
	private final Map<String, Map<String, List<RawExtractedValue<?>>>> valueCache = new HashMap<>();

	/** The cached key lists by phase name. */
	private final Map<String, List<String>> keyCache = new HashMap<>();

	/** Constructor. */
	protected CheckPhaseResultIndexBase(IStore store) {
		super(store);
	}

	/** Returns whether the key part after the phase is stored abbreviated (as an id of the string pool). */
	protected abstract boolean abbreviateKeyPart();

	/**
	 * Creates a value read from the index. {@code pathOrValue} is the key part of the entry, {@code firstString} the
	 * string stored with the value.
	 */
	protected abstract <D extends Serializable> RawExtractedValue<D> createRawExtractedValue(String pathOrValue,
			String firstString, D additionalInformation);

	/** Returns the id of the given phase name in the string pool of the store. */
	protected int getPhaseId(String phase) throws StorageException {
		return store.getAbbreviator().abbreviate(phase);
	}

	/**
	 * Returns the store key of the given key part for the phase with the given id. Throws no checked exception, as
	 * callers build keys in lambdas; a failing abbreviation is thrown as {@link IllegalStateException}.
	 */
	protected byte[] makeKeyForValue(int phaseId, String keyPart) {
		byte[] keyPartBytes;
		if (abbreviateKeyPart()) {
			try {
				keyPartBytes = ByteBuffer.allocate(Integer.BYTES).putInt(store.getAbbreviator().abbreviate(keyPart))
						.array();
			} catch (StorageException e) {
				throw new IllegalStateException("Cannot abbreviate key part " + keyPart, e);
			}
		} else {
			keyPartBytes = keyPart.getBytes(StandardCharsets.UTF_8);
		}
		ByteBuffer key = ByteBuffer.allocate(Integer.BYTES + keyPartBytes.length);
		key.putInt(phaseId).put(keyPartBytes);
		return key.array();
	}

	/** Returns the store key of the given key part of the given phase. */
	protected byte[] makeStoreKey(String phase, String keyPart) throws StorageException {
		return makeKeyForValue(getPhaseId(phase), keyPart);
	}

	/** Removes the entries of the given key parts (e.g. values) of the phase with the given name. */
	public void removeKeyParts(String phase, Collection<String> keyParts) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		for (String keyPart : keyParts) {
			keys.add(makeStoreKey(phase, keyPart));
		}
		store.remove(keys);
	}

	/** Returns the key part of the given store key, see {@link #makeKeyForValue(int, String)}. */
	protected String extractKeyPart(byte[] storeKey) throws StorageException {
		byte[] keyPartBytes = Arrays.copyOfRange(storeKey, Integer.BYTES, storeKey.length);
		if (abbreviateKeyPart()) {
			return store.getAbbreviator().unabbreviate(ByteBuffer.wrap(keyPartBytes).getInt());
		}
		return new String(keyPartBytes, StandardCharsets.UTF_8);
	}

	/**
	 * Serializes a list of values: for each value the string returned by {@code stringFunction} and the additional
	 * information returned by {@code additionalInformationFunction} (which may be {@code null} and must otherwise be
	 * {@link Serializable}).
	 */
	protected static <X> byte[] serializeValueList(List<? extends X> values, Function<X, String> stringFunction,
			Function<X, ?> additionalInformationFunction) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeInt(values.size());
			for (X value : values) {
				writeBytes(out, stringFunction.apply(value).getBytes(StandardCharsets.UTF_8));
				Object additionalInformation = additionalInformationFunction.apply(value);
				if (additionalInformation == null) {
					out.writeInt(-1);
				} else if (additionalInformation instanceof Serializable) {
					writeBytes(out, SerializationUtils.serialize((Serializable) additionalInformation));
				} else {
					throw new StorageException("Additional information of extracted values must be serializable: "
							+ additionalInformation.getClass().getName());
				}
			}
		} catch (IOException | SerializationException e) {
			throw new StorageException("Could not serialize extracted values: " + e.getMessage(), e);
		}
		return bytes.toByteArray();
	}

	/** Writes the length of the given bytes and the bytes. */
	private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
		out.writeInt(data.length);
		out.write(data);
	}

	/** Deserializes a list of values written by {@link #serializeValueList(List, Function, Function)}. */
	protected List<RawExtractedValue<?>> deserializeValueList(byte[] data, String pathOrValue)
			throws StorageException {
		List<RawExtractedValue<?>> result = new ArrayList<>();
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				String firstString = new String(readBytes(in, in.readInt()), StandardCharsets.UTF_8);
				int additionalInformationLength = in.readInt();
				Serializable additionalInformation = null;
				if (additionalInformationLength >= 0) {
					additionalInformation = SerializationUtils.deserialize(readBytes(in, additionalInformationLength));
				}
				result.add(createRawExtractedValue(pathOrValue, firstString, additionalInformation));
			}
		} catch (IOException | SerializationException e) {
			throw new StorageException("Could not deserialize extracted values: " + e.getMessage(), e);
		}
		return result;
	}

	/** Reads the given number of bytes. */
	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	/**
	 * Returns the values of the given phase for the given key part, read once and then cached. The data type
	 * {@code D} is not checked: callers must use the type the values were stored with.
	 */
	@SuppressWarnings("unchecked")
	protected <D extends Serializable> List<IExtractedValue<D>> getValuesCachedInternal(
			Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass, String keyPart) throws StorageException {
		String phase = phaseClass.getSimpleName();
		Map<String, List<RawExtractedValue<?>>> phaseCache = valueCache.computeIfAbsent(phase,
				name -> new HashMap<>());
		List<RawExtractedValue<?>> values = phaseCache.get(keyPart);
		if (values == null) {
			byte[] data = store.get(makeStoreKey(phase, keyPart));
			if (data == null) {
				values = new ArrayList<>();
			} else {
				values = deserializeValueList(data, keyPart);
			}
			phaseCache.put(keyPart, values);
		}
		return (List<IExtractedValue<D>>) (List<?>) values;
	}

	/** Returns all key parts of the given phase, read once and then cached. */
	protected List<String> getKeysCachedInternal(Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass)
			throws StorageException {
		String phase = phaseClass.getSimpleName();
		List<String> keys = keyCache.get(phase);
		if (keys == null) {
			byte[] prefix = ByteBuffer.allocate(Integer.BYTES).putInt(getPhaseId(phase)).array();
			List<byte[]> storeKeys = new ArrayList<>();
			store.scanKeys(prefix, (key, value) -> storeKeys.add(key));
			keys = new ArrayList<>(storeKeys.size());
			for (byte[] storeKey : storeKeys) {
				keys.add(extractKeyPart(storeKey));
			}
			keyCache.put(phase, keys);
		}
		return keys;
	}
}
