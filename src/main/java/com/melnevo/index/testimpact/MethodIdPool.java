package com.melnevo.index.testimpact;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Shares {@link MethodId} instances, so that the many ids read from indexes for the same method use one object.
 */
public class MethodIdPool {

	/** The pooled ids. Equal ids map to the same instance. */
	private static final ConcurrentMap<MethodId, MethodId> POOL = new ConcurrentHashMap<>();

	/** Returns the shared id of the method with the given path and local id. */
	public static MethodId getOrCreate(String uniformPath, int localId) {
		MethodId methodId = new MethodId(uniformPath, localId);
		MethodId existing = POOL.putIfAbsent(methodId, methodId);
		if (existing != null) {
			return existing;
		}
		return methodId;
	}
}
