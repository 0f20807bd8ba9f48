/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.clients.versioncontrol.specs;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;

/** Stand-in for the specification of an item path with a recursion depth. */
public class ItemSpec {

	/** The server path of the item. */
	private final String item;

	/** How deep to recurse below the item. */
	private final RecursionType recursion;

	/** Constructor. */
	public ItemSpec(String item, RecursionType recursion) {
		this.item = item;
		this.recursion = recursion;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return item + " (" + recursion + ")";
	}
}
