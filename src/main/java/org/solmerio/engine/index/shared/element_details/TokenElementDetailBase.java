package org.solmerio.engine.index.shared.element_details;

import java.io.Serializable;

/** Base class for additional details (e.g. language specific data) attached to a token element. */
public abstract class TokenElementDetailBase implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;
}
