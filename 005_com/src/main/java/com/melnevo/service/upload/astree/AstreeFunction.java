/*
 * Records a function element with its id, name, location id and stub flag; the report handler
 * collects these in document order.
 */
package com.melnevo.service.upload.astree;

import org.xml.sax.Attributes;

public class AstreeFunction extends AstreeElementBase {

	private final String name;
	private final String locationId;
	private final boolean isStub;

	public AstreeFunction(Attributes attributes) {
		super(attributes);
		name = attributes.getValue("name");
		locationId = attributes.getValue("location_id");
		// Only the exact value "1" sets the flag; "0", "true" or a missing is_stub attribute give
		// false.
		isStub = "1".equals(attributes.getValue("is_stub"));
	}

	public String getName() {
		return name;
	}

	public String getLocationId() {
		return locationId;
	}

	public boolean isStub() {
		return isStub;
	}

	@Override
	public String toString() {
		return "AstreeFunction [id=" + getId() + ", name=" + name + ", locationId=" + locationId + ", isStub=" + isStub
				+ "]";
	}

}
