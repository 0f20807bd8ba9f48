/*
 * Holds a rule element's name and the checks that the report handler adds from the check elements
 * nested inside it, in document order.
 */
package com.melnevo.service.upload.astree;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class AstreeRule {
	private final String name;
	private final List<AstreeCheck> checks = new ArrayList<>();

	public AstreeRule(Attributes attributes) {
		name = attributes.getValue("name");

	}

	public String getName() {
		return name;
	}

	public void addCheck(AstreeCheck check) {
		this.getChecks().add(check);
	}

	public List<AstreeCheck> getChecks() {
		return checks;
	}

}
