package org.solmerio.engine.sourcecode.resource;

import java.util.List;

/** A node of a tree of token elements that carries values (e.g. the control flow graphs of an element) by key. */
public interface ITokenResource {

	/** Returns the parent node, or <code>null</code> for the root. */
	ITokenResource getParent();

	/** Returns the value stored under the key, or <code>null</code>. */
	Object getValue(String key);

	/** Stores the value under the key; <code>null</code> removes it. */
	void setValue(String key, Object value);

	/** Returns the token elements in this node (the node itself for an element). */
	List<ITokenElement> listTokenElements();
}
