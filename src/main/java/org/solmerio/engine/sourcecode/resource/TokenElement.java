package org.solmerio.engine.sourcecode.resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TokenElementInfo;

/** A token element of the content index as a leaf of a tree of token elements, carrying values by key. */
public class TokenElement extends TokenElementInfo implements ITokenElement {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The parent node. */
	private final transient ITokenResource parent;

	/** The values by key. */
	private final transient Map<String, Object> values = new HashMap<>();

	/** Creates the element of the given info below the parent. */
	public TokenElement(TokenElementInfo info, ITokenResource parent) {
		super(info);
		this.parent = parent;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return getUniformPath().substring(getUniformPath().lastIndexOf('/') + 1);
	}

	/** Returns the uniform path, as no other location of the element is known. */
	@Override
	public String getLocation() {
		return getUniformPath();
	}

	/** {@inheritDoc} */
	@Override
	public ITokenResource getParent() {
		return parent;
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
		return List.of(this);
	}
}
