/* Stand-in for SAP JCo (com.sap.conn.jco), which no public Maven repository serves. Only the members that the code calls. */
package com.sap.conn.jco;

/** Stand-in for the list of import or export parameters of a JCo function; iterates over its fields. */
public interface JCoParameterList extends Iterable<JCoField> {

	/** Returns the value of the named parameter as bytes. */
	byte[] getByteArray(String name);

	/** Returns the value of the named parameter as a character. */
	char getChar(String name);

	/** Returns the value of the named parameter as an int. */
	int getInt(String name);

	/** Sets the named parameter to the given text. */
	void setValue(String name, String value);

	/** Sets the named parameter to the given number. */
	void setValue(String name, int value);

	/** Returns the value of the named parameter as text. */
	String getString(String name);

	/** Sets the named parameter to the given bytes. */
	void setValue(String name, byte[] value);
}
