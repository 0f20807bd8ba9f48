package com.melnevo.service.resource.compare;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The two sides of a diff to be shown in the UI. */
@ExportToJavaScript
public class DiffInputDescription {

	/** The left (older) side. */
	private final DiffInputLocation left;

	/** The right (newer) side. */
	private final DiffInputLocation right;

	/** Constructor. */
	public DiffInputDescription(DiffInputLocation left, DiffInputLocation right) {
		this.left = left;
		this.right = right;
	}

	/** @see #left */
	public DiffInputLocation getLeft() {
		return left;
	}

	/** @see #right */
	public DiffInputLocation getRight() {
		return right;
	}
}
