package com.melnevo.index.distribution;

import com.hazelcast.core.HazelcastInstance;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.distribution.ILockProvider;

/** Lock provider whose locks are shared by all members of a Hazelcast cluster. */
public class HazelcastLockProvider implements ILockProvider {

	/** The Hazelcast instance. */
	private final HazelcastInstance hazelcastInstance;

	/** Constructor. */
	public HazelcastLockProvider(HazelcastInstance hazelcastInstance) {
		this.hazelcastInstance = hazelcastInstance;
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String name) {
		return hazelcastInstance.getCPSubsystem().getLock(name);
	}
}
