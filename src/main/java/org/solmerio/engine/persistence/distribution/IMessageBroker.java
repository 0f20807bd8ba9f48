package org.solmerio.engine.persistence.distribution;

/**
 * Broker for messages and counters shared by all instances of a (possibly distributed) server.
 */
public interface IMessageBroker {

	/** Sends the message to all listeners registered for the channel. */
	void sendMessage(String channel, String message);

	/** Registers a listener for the messages sent on the channel. */
	void registerListener(String channel, IMessageListener listener);

	/** Returns the current value of the named counter (0 if never used). */
	long getCounterValue(String counterName);

	/** Returns the current value of the named counter and increments it by one. */
	long getAndIncrementCounterValue(String counterName);

	/** Resets the named counter to 0. */
	void resetCounterValue(String counterName);
}
