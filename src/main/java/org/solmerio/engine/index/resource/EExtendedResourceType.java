package org.solmerio.engine.index.resource;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Additional types of resources, beyond file and directory. */
@ExportToJavaScript
public enum EExtendedResourceType {

	/** The content of the resource is excluded from the analysis (only its existence is known). */
	CONTENT_EXCLUDED,

	/** The resource is a Simulink model. */
	SIMULINK_MODEL;
}
