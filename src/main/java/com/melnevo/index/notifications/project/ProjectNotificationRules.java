package com.melnevo.index.notifications.project;

import com.melnevo.index.notifications.INotificationRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The project notification rules of a user. */
public class ProjectNotificationRules implements INotificationRules<ProjectNotificationRule>, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The rules. */
	private final ArrayList<ProjectNotificationRule> rules;

	/** Constructor. */
	public ProjectNotificationRules(List<ProjectNotificationRule> rules) {
		this.rules = new ArrayList<>(rules);
	}

	/** {@inheritDoc} */
	@Override
	public List<ProjectNotificationRule> getRules() {
		return rules;
	}
}
