package eu.galriro.check.framework.core;

/**
 * The information that a check needs prepared in its context before it runs.
 */
public enum ECheckParameter {

	/** The shallow abstract syntax tree of the file. */
	ABSTRACT_SYNTAX_TREE,

	/** The type resolution of the file's variables (implies the syntax tree). */
	TYPE_RESOLUTION,

	/** The translation unit of the Clang C/C++ front end. */
	CLANG
}
