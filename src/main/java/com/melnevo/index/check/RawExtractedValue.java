package com.melnevo.index.check;

import eu.galriro.check.framework.core.phase.IExtractedValue;

import java.io.Serializable;

/**
 * A value extracted by a global extraction phase of a check, as read back from a phase result index: the uniform path
 * it was extracted from, the value and optional additional information.
 *
 * @param <D>
 *            the type of the additional information.
 */
public class RawExtractedValue<D extends Serializable> implements IExtractedValue<D> {

	/** The uniform path the value was extracted from. */
	private final String uniformPath;

	/** The extracted value. */
	private final String value;

	/** The additional information, may be {@code null}. */
	private final D additionalInformation;

	/** Constructor. */
	public RawExtractedValue(String uniformPath, String value, D additionalInformation) {
		this.uniformPath = uniformPath;
		this.value = value;
		this.additionalInformation = additionalInformation;
	}

	/** {@inheritDoc} */
	@Override
	public String getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public String getValue() {
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public D getAdditionalInformation() {
		return additionalInformation;
	}
}
