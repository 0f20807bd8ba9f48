package org.solmerio.engine.index.resource;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.core.KeyDelta;

/**
 * Base class for processors that read the changed elements of the content index ({@link TokenElementIndex}): the index
 * and its delta (the added, changed and deleted elements) are passed as the "content" parameter.
 */
public abstract class ContentIndexInputProcessorBase extends SolmeRioProcessorBase {

	/** The content index. */
	protected TokenElementIndex contentIndex;

	/** The delta of the content index. */
	protected KeyDelta contentDelta;

	/** Sets the content index and its delta. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The content index and its delta.")
	public void setContent(@ASolmeRioAttribute(name = "r-index", description = "The content index.") TokenElementIndex contentIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta of the content index.") KeyDelta contentDelta) {
		this.contentIndex = contentIndex;
		this.contentDelta = contentDelta;
	}
}
