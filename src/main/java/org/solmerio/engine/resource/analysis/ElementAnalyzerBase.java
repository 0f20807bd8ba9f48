package org.solmerio.engine.resource.analysis;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/**
 * Base class of processors that analyze each element of a tree of token elements: {@link #setUp(ITokenResource)}
 * before the first element, {@link #analyzeElement(ITokenElement)} for each element, {@link #finish(ITokenResource)}
 * after the last one.
 */
public abstract class ElementAnalyzerBase<R extends ITokenResource, E extends ITokenElement>
		extends SolmeRioProcessorBase {

	/** The root of the analyzed tree. */
	private R input;

	/** Sets the root of the tree to analyze. */
	public void setInput(R input) {
		this.input = input;
	}

	/** Analyzes all elements of the input and returns the input. */
	@Override
	@SuppressWarnings("unchecked")
	public Object process() throws SolmeRioException {
		setUp(input);
		for (ITokenElement element : input.listTokenElements()) {
			analyzeElement((E) element);
		}
		finish(input);
		return input;
	}

	/** Called before the first element is analyzed. */
	protected void setUp(R root) throws SolmeRioException {
		// nothing to set up by default
	}

	/** Analyzes a single element. */
	protected abstract void analyzeElement(E element) throws SolmeRioException;

	/** Called after the last element is analyzed. */
	protected void finish(R root) throws SolmeRioException {
		// nothing to finish by default
	}
}
