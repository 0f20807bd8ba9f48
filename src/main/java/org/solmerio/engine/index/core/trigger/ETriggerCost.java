package org.solmerio.engine.index.core.trigger;

/**
 * The expected cost of executing a trigger, used by the scheduler to balance the workers.
 */
public enum ETriggerCost {

	/** The trigger runs fast. */
	CHEAP(1),

	/** The trigger takes usual time. */
	NORMAL(5),

	/** The trigger takes long or needs much memory. */
	EXPENSIVE(25);

	/** The relative cost. */
	private final int cost;

	/** Constructor. */
	ETriggerCost(int cost) {
		this.cost = cost;
	}

	/** Returns the relative cost. */
	public int getCost() {
		return cost;
	}
}
