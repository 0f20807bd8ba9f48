/*
 * Sends string messages over cluster-wide topics and keeps named counters as atomic longs in the
 * CP subsystem, both through the Hazelcast instance given at construction. Topics and counters are
 * looked up by name on each call, so none has to be created first.
 */
package com.melnevo.index.distribution;

import com.hazelcast.core.HazelcastInstance;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.IMessageListener;

/** Message broker whose topics and counters are shared by all members of a Hazelcast cluster. */
public class HazelcastMessageBroker implements IMessageBroker {

	/** The Hazelcast instance. */
	private final HazelcastInstance hazelcastInstance;

	/** Constructor. */
	public HazelcastMessageBroker(HazelcastInstance hazelcastInstance) {
		this.hazelcastInstance = hazelcastInstance;
	}

	/** {@inheritDoc} */
	@Override
	public void sendMessage(String channel, String message) {
		hazelcastInstance.<String> getTopic(channel).publish(message);
	}

	/** {@inheritDoc} */
	@Override
	public void registerListener(String channel, IMessageListener listener) {
		// Passes only the payload to the listener, unwrapped from the Hazelcast message.
		hazelcastInstance.<String> getTopic(channel)
				.addMessageListener(message -> listener.onMessage(message.getMessageObject()));
	}

	/** {@inheritDoc} */
	@Override
	public long getCounterValue(String counterName) {
		return hazelcastInstance.getCPSubsystem().getAtomicLong(counterName).get();
	}

	/** {@inheritDoc} */
	@Override
	public long getAndIncrementCounterValue(String counterName) {
		// Returns the value before the increment, so on a new or reset counter the first call
		// returns 0.
		return hazelcastInstance.getCPSubsystem().getAtomicLong(counterName).getAndIncrement();
	}

	/** {@inheritDoc} */
	@Override
	public void resetCounterValue(String counterName) {
		// Keeps the counter under the same name and sets it to 0.
		hazelcastInstance.getCPSubsystem().getAtomicLong(counterName).set(0);
	}
}
