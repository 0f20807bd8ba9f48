/* Stand-in for SAP JCo (com.sap.conn.jco), which no public Maven repository serves. Only the members that the code calls. */
package com.sap.conn.jco;

/** Stand-in for the attributes of a background (bgRFC) unit; the code only passes them on. */
public class JCoBackgroundUnitAttributes {
}
