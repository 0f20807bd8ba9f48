package org.solmerio.engine.persistence.distribution;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@link IMessageBroker} for a single server instance. Messages are delivered synchronously to
 * the listeners in this JVM and counters are kept in memory.
 */
public class LocalMessageBroker implements IMessageBroker {

	/** The listeners by channel. */
	private final Map<String, List<IMessageListener>> listenersByChannel = new ConcurrentHashMap<>();

	/** The counters by name. */
	private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

	/** {@inheritDoc} */
	@Override
	public void sendMessage(String channel, String message) {
		List<IMessageListener> listeners = listenersByChannel.get(channel);
		if (listeners == null) {
			return;
		}
		for (IMessageListener listener : listeners) {
			listener.onMessage(message);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void registerListener(String channel, IMessageListener listener) {
		listenersByChannel.computeIfAbsent(channel, key -> new CopyOnWriteArrayList<>()).add(listener);
	}

	/** {@inheritDoc} */
	@Override
	public long getCounterValue(String counterName) {
		return getCounter(counterName).get();
	}

	/** {@inheritDoc} */
	@Override
	public long getAndIncrementCounterValue(String counterName) {
		return getCounter(counterName).getAndIncrement();
	}

	/** {@inheritDoc} */
	@Override
	public void resetCounterValue(String counterName) {
		getCounter(counterName).set(0);
	}

	/** Returns the counter of the given name, creating it if needed. */
	private AtomicLong getCounter(String counterName) {
		return counters.computeIfAbsent(counterName, key -> new AtomicLong());
	}
}
