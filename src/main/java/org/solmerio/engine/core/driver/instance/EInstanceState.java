package org.solmerio.engine.core.driver.instance;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The execution state of a processor instance.
 */
public enum EInstanceState {

	/** Not yet executed. */
	NOT_RUN,

	/** Executed without failure. */
	RUN_SUCCESSFULLY,

	/** Failed with a handled error. */
	FAILED_GRACEFULLY,

	/** Failed with an unexpected error. */
	FAILED_BADLY;

	/** The states that denote a failure. */
	public static final Set<EInstanceState> FAILED_STATES = Collections
			.unmodifiableSet(EnumSet.of(FAILED_GRACEFULLY, FAILED_BADLY));
}
