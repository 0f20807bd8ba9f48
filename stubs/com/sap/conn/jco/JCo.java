/* Stand-in for SAP JCo (com.sap.conn.jco), which no public Maven repository serves. Only the members that the code calls. */
package com.sap.conn.jco;

/** Stand-in for the JCo factory class. */
public final class JCo {

	/** No instances. */
	private JCo() {
	}

	/** Creates the attributes of a background unit. */
	public static JCoBackgroundUnitAttributes createBackgroundUnitAttributes() {
		return new JCoBackgroundUnitAttributes();
	}

	/** Creates a background unit, which executes its functions when committed. */
	public static JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes attributes) throws JCoException {
		return JCoDestinationManager.createFunctionUnit();
	}

	/** Creates a unit identifier from its string and type. */
	public static JCoUnitIdentifier createUnitIdentifier(String id, JCoUnitIdentifier.Type type) {
		return () -> id;
	}
}
