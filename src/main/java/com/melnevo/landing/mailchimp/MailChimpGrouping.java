package com.melnevo.landing.mailchimp;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A grouping of a mailing list (identified by its id) together with the names of the groups to join. */
public class MailChimpGrouping {

	/** The id of the grouping. */
	private final String id;

	/** The names of the groups. */
	private final List<String> groups;

	/** Constructor. */
	public MailChimpGrouping(String id, String[] groups) {
		this.id = id;
		this.groups = Collections.unmodifiableList(Arrays.asList(groups));
	}

	/** @see #id */
	public String getId() {
		return id;
	}

	/** @see #groups */
	public List<String> getGroups() {
		return groups;
	}
}
