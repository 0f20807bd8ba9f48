package org.solmerio.engine.index.configuration.instance;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A quality indicator of an analysis profile: the analysis groups it is made of and its options.
 */
public class QualityIndicator extends NamedConfigurableObjectBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The selected analysis groups. */
	@JsonProperty("groups")
	private final List<AnalysisGroup> groups = new ArrayList<>();

	/** Constructor. */
	public QualityIndicator(String name) {
		super(name);
	}

	/** Constructor for deserialization. */
	@SuppressWarnings("unused")
	private QualityIndicator() {
		super(null);
	}

	/** Returns the selected analysis groups. */
	public UnmodifiableList<AnalysisGroup> getGroups() {
		return CollectionUtils.asUnmodifiable(groups);
	}

	/** Adds an analysis group. */
	public void addGroup(AnalysisGroup group) {
		groups.add(group);
	}

	/** Removes an analysis group. */
	public void removeGroup(AnalysisGroup group) {
		groups.remove(group);
	}
}
