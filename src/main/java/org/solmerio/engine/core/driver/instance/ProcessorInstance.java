package org.solmerio.engine.core.driver.instance;

/**
 * An instance of a processor (or block) in one execution, with its execution state.
 */
public class ProcessorInstance {

	/** The name of the instance. */
	private final String name;

	/** The execution state. */
	private EInstanceState state = EInstanceState.NOT_RUN;

	/** Constructor. */
	public ProcessorInstance(String name) {
		this.name = name;
	}

	/** Returns the name of the instance. */
	public String getName() {
		return name;
	}

	/** Returns the execution state. */
	public EInstanceState getState() {
		return state;
	}

	/** Sets the execution state. */
	public void setState(EInstanceState state) {
		this.state = state;
	}
}
