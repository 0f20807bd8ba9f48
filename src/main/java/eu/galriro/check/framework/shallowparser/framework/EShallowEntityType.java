package eu.galriro.check.framework.shallowparser.framework;

/**
 * The kinds of entities that a shallow parser recognizes. The names are also the element names in XPath
 * selections.
 */
public enum EShallowEntityType {

	/** A module, namespace or package. */
	MODULE,

	/** A type such as a class, struct, interface or enum. */
	TYPE,

	/** A method, function or procedure. */
	METHOD,

	/** An attribute (field) of a type or a global variable. */
	ATTRIBUTE,

	/** A statement. */
	STATEMENT,

	/** Meta information such as preprocessor directives, annotations or visibility labels. */
	META
}
