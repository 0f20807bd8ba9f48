package org.solmerio.engine.index.configuration.indexes;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the metric threshold configurations by name.
 */
@Index(name = MetricThresholdConfigurationIndex.INDEX_NAME)
public class MetricThresholdConfigurationIndex extends SerializationBasedValueIndexBase<MetricThresholdConfiguration> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "metric-threshold-configurations";

	/** Constructor. */
	public MetricThresholdConfigurationIndex(IStore store) {
		super(store);
	}

	/** Returns the configuration with the given name, or null. */
	public MetricThresholdConfiguration getValue(String name) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(name));
	}

	/**
	 * Returns a hash of all stored configurations, which changes whenever a configuration changes
	 * (e.g. for caching results computed from them).
	 */
	public static String createContentHash(ISolmeRioServiceInfo serviceInfo) throws StorageException {
		PairList<String, byte[]> entries = StorageUtils.listStringKeysAndValues(
				serviceInfo.getGlobalStorageSystem().openGlobalIndex(MetricThresholdConfigurationIndex.class).store);
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 not available", e);
		}
		Map<String, byte[]> sortedEntries = new TreeMap<>();
		for (int i = 0; i < entries.size(); i++) {
			sortedEntries.put(entries.getFirst(i), entries.getSecond(i));
		}
		for (Map.Entry<String, byte[]> entry : sortedEntries.entrySet()) {
			digest.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
			digest.update(entry.getValue());
		}
		StringBuilder hash = new StringBuilder();
		for (byte value : digest.digest()) {
			hash.append(String.format("%02x", value));
		}
		return hash.toString();
	}

	/** Returns the configuration with the given name without loading its base configurations, or null. */
	public MetricThresholdConfiguration getConfigurationWithoutLoadingBaseConfiguration(String name)
			throws StorageException {
		return getValue(name);
	}

	/** Stores the configuration under the given name. */
	public void setValue(String name, MetricThresholdConfiguration configuration) throws StorageException {
		store.putWithString(name, StorageUtils.serialize(configuration));
	}

	/** Returns the names and configurations of all stored configurations, ordered by name. */
	public PairList<String, MetricThresholdConfiguration> getAllEntries() throws StorageException {
		PairList<String, MetricThresholdConfiguration> result = new PairList<>();
		PairList<String, byte[]> entries = StorageUtils.listStringKeysAndValues(store);
		for (int i = 0; i < entries.size(); i++) {
			MetricThresholdConfiguration configuration = StorageUtils.deserialize(entries.getSecond(i));
			result.add(entries.getFirst(i), configuration);
		}
		return result;
	}

	/**
	 * Returns the configuration with the given name with its chain of stored base configurations
	 * loaded (see {@link MetricThresholdConfiguration#setBaseConfiguration}), or null if it does not
	 * exist. A base configuration that is not stored (e.g. a built-in one) ends the chain.
	 */
	public MetricThresholdConfiguration getConfigurationAndLoadBaseConfiguration(String name)
			throws StorageException {
		MetricThresholdConfiguration configuration = getValue(name);
		MetricThresholdConfiguration current = configuration;
		Set<String> loaded = new HashSet<>();
		loaded.add(name);
		while (current != null && current.hasBaseConfiguration() && loaded.add(current.getBaseConfigurationName())) {
			MetricThresholdConfiguration base = getValue(current.getBaseConfigurationName());
			current.setBaseConfiguration(base);
			current = base;
		}
		return configuration;
	}
}
