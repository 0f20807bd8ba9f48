package org.solmerio.engine.index.configuration.instance;

/**
 * A group of analyses selected in a quality indicator of an analysis profile, with the values of
 * the group's options (e.g. the enablement of findings).
 */
public class AnalysisGroup extends NamedConfigurableObjectBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public AnalysisGroup(String name) {
		super(name);
	}

	/** Constructor for deserialization. */
	@SuppressWarnings("unused")
	private AnalysisGroup() {
		super(null);
	}
}
