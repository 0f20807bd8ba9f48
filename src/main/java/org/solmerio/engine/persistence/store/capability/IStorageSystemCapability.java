package org.solmerio.engine.persistence.store.capability;

/**
 * Marker interface of optional features that a storage system provider or a store may offer. They
 * are queried with <code>getCapability(Class)</code>.
 */
public interface IStorageSystemCapability {
	// marker interface
}
