package com.melnevo.ui.build.module;

/** Different types of file classes. */
public enum EJavaScriptFileType {

	/** Normal code that is required. */
	CODE_REQUIRED,

	/** Library code file. */
	CODE_LIBRARY,

	/** Closure Template file. */
	CLOSURE_TEMPLATE,

	/** Closure Template <em>extern</em> file for JavaScript code generated from Closure Templates. */
	CLOSURE_EXTERN;

}
