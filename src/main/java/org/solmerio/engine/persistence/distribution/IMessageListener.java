package org.solmerio.engine.persistence.distribution;

/** Listener for the messages sent on a channel of an {@link IMessageBroker}. */
@FunctionalInterface
public interface IMessageListener {

	/** Called with each message sent on the channel this listener is registered for. */
	void onMessage(String message);
}
