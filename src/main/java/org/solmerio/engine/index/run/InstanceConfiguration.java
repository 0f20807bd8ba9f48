package org.solmerio.engine.index.run;

/**
 * Settings of the running instance that are handed to the workers and from there to the triggers
 * they execute. Created from the server configuration.
 */
public class InstanceConfiguration {
	// no settings are read by the workers so far
}
