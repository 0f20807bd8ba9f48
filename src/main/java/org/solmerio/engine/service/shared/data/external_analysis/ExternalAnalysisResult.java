package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.Serializable;

/**
 * One kind of result (findings, coverage, metrics, ...) that an external analysis stored for an element.
 *
 * @param <T>
 *            the type of the stored data.
 */
public abstract class ExternalAnalysisResult<T> implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The stored data. */
	private final T data;

	/** Constructor. */
	protected ExternalAnalysisResult(T data) {
		this.data = data;
	}

	/** Returns the stored data. */
	public T getData() {
		return data;
	}
}
