package org.solmerio.engine.index.resource.utils;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The types of resources in the resource tree. */
@ExportToJavaScript
public enum EResourceType {

	/** A file (leaf). */
	FILE,

	/** A directory (container of other resources). */
	DIRECTORY;
}
