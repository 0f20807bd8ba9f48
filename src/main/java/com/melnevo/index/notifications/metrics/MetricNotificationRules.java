package com.melnevo.index.notifications.metrics;

import com.melnevo.index.notifications.INotificationRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The metric notification rules of a user. */
public class MetricNotificationRules implements INotificationRules<MetricNotificationRule>, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The rules. */
	private final ArrayList<MetricNotificationRule> rules;

	/** Constructor. */
	public MetricNotificationRules(List<MetricNotificationRule> rules) {
		this.rules = new ArrayList<>(rules);
	}

	/** {@inheritDoc} */
	@Override
	public List<MetricNotificationRule> getRules() {
		return rules;
	}
}
