package com.melnevo.index.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Stores {@link IFileMetadata}.
 */
@Index(name = "token-elements-metadata", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS })
public class TokenElementMetadataIndex extends IndexBase implements IProjectIndex {

	/** Classes of meta data, which can be stored. */
	private static final List<Class<? extends IFileMetadata>> META_DATA_CLASSES = List.of(AbapFileMetadata.class);

	// The byte for a class is its position in META_DATA_CLASSES and forms the last key byte, so
	// reordering that list changes the keys of stored data.
	private static final Map<Class<? extends IFileMetadata>, Byte> META_DATA_CLASS_INDEX = new HashMap<>();

	static {
		for (int i = 0; i < META_DATA_CLASSES.size(); i++) {
			META_DATA_CLASS_INDEX.put(META_DATA_CLASSES.get(i), (byte) i);
		}
	}

	/** Provides access to the underlying storage. */
	public TokenElementMetadataIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the provided meta data. Can be instances of different sub classes of {@link IFileMetadata},
	 * but only one instance per class is supported.
	 */
	public void storeMetadata(PairList<String, ? extends IFileMetadata> filesToMetadata) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();

		// The abbreviated ids come back in the same order as the paths, so index i lines up with
		// the i-th pair below.
		List<Integer> abbreviated = store.getAbbreviator()
				.abbreviate(filesToMetadata.extractFirstList());
		for (int i = 0; i < filesToMetadata.size(); i++) {
			// The key depends on the runtime class, so two entries for the same path and class
			// produce identical keys.
			byte[] key = makeKey(abbreviated.get(i), filesToMetadata.getSecond(i).getClass());
			keysValues.add(key, StorageUtils.serialize(filesToMetadata.getSecond(i)));
		}

		store.put(keysValues);
	}

	/** Create key for meta data class to store. */
	private static byte[] makeKey(int abbreviatedUniformPath, Class<? extends IFileMetadata> metaDataClass) {
		Byte metaDataClassByte = META_DATA_CLASS_INDEX.get(metaDataClass);
		if (metaDataClassByte == null) {
			// Because every key is built before store.put, an unregistered class aborts the whole
			// batch and nothing is written.
			throw new AssertionError("Trying to insert meta-data class " + metaDataClass
					+ " which was not registered in this index!");
		}
		return makeKey(abbreviatedUniformPath, metaDataClassByte);
	}

	/** Create key for meta data class to store. */
	private static byte[] makeKey(int abbreviatedUniformPath, byte metaDataClassByte) {
		// Key layout: bytes 0 to 3 hold the abbreviated path id, byte 4 the class index.
		byte[] key = new byte[5];
		ByteArrayUtils.putIntIntoByteArray(key, 0, abbreviatedUniformPath);
		key[4] = metaDataClassByte;
		return key;
	}

	/**
	 * Returns all meta-data for the given files. The returned list matches the order of the given
	 * {@code uniformPaths}. Each entry is a list of meta-data.
	 */
	public List<List<IFileMetadata>> getMetadataForFiles(List<String> uniformPaths) throws StorageException {
		// There is one key per registered class for each path, grouped by path. With two classes,
		// path 3 and class 1 are at value index 3 * 2 + 1 = 7.
		List<byte[]> values = store.get(getAllMetaDataKeys(uniformPaths));

		List<List<IFileMetadata>> result = new ArrayList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			List<IFileMetadata> metadata = null;
			for (byte metaDataIndex = 0; metaDataIndex < META_DATA_CLASSES.size(); metaDataIndex++) {
				byte[] value = values.get(i * META_DATA_CLASSES.size() + metaDataIndex);
				if (value != null) {
					if (metadata == null) {
						metadata = new ArrayList<>(1);
					}
					metadata.add(StorageUtils.deserialize(value));
				}
			}
			// Files without any stored metadata get an empty list, so the result always has one
			// entry per requested path.
			result.add(Objects.requireNonNullElse(metadata, Collections.emptyList()));
		}
		return result;
	}

	/**
	 * Tries to read a meta data of the given type for the provided uniform path. Returns an empty optional, if no instance
	 * can be found.
	 */
	public <T extends IFileMetadata> Optional<T> getMetadataOfTypeForFile(String uniformPath,
			Class<T> fileMetadataClass) throws StorageException {
		byte[] value = store.get(makeKey(store.getAbbreviator().abbreviate(uniformPath), fileMetadataClass));
		return Optional.ofNullable(StorageUtils.deserialize(value));
	}

	/** Removes all meta-data for given files. */
	public void removeMetadata(List<String> files) throws StorageException {
		store.remove(getAllMetaDataKeys(files));
	}

	/** Returns all available keys for the given files. */
	private List<byte[]> getAllMetaDataKeys(List<String> files) throws StorageException {
		List<byte[]> allMetaDataKeys = new ArrayList<>();
		for (int abbreviated : store.getAbbreviator().abbreviate(files)) {
			for (byte metaDataIndex = 0; metaDataIndex < META_DATA_CLASSES.size(); metaDataIndex++) {
				allMetaDataKeys.add(makeKey(abbreviated, metaDataIndex));
			}
		}
		return allMetaDataKeys;
	}
}
