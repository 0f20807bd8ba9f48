package org.solmerio.engine.sourcecode.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The root of a tree of token elements: holds the elements and values (e.g. the finding report) by key. */
public class TokenResource implements ITokenResource {

	/** The elements. */
	private final List<ITokenElement> elements = new ArrayList<>();

	/** The values by key. */
	private final Map<String, Object> values = new HashMap<>();

	/** Adds an element. */
	public void addElement(ITokenElement element) {
		elements.add(element);
	}

	/** {@inheritDoc} */
	@Override
	public ITokenResource getParent() {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public Object getValue(String key) {
		return values.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(String key, Object value) {
		values.put(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public List<ITokenElement> listTokenElements() {
		return elements;
	}
}
