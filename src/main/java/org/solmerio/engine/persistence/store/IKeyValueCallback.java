package org.solmerio.engine.persistence.store;

/**
 * Callback that receives the key/value pairs found by a scan of an {@link IStore}. Implementations
 * must be thread-safe, as a store may call it from several threads.
 */
@FunctionalInterface
public interface IKeyValueCallback {

	/**
	 * Called for each key/value pair found. For key-only scans the value is <code>null</code>.
	 */
	void callback(byte[] key, byte[] value);
}
