package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.ETestGapState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The test gap treemap together with the numbers of methods per test gap state and the parameters it was built for. */
@ExportToJavaScript
public class TestGapTreeMapWrapper {

	/** The treemap. */
	private final MethodBasedTreeMapNode treemap;

	/** The number of methods per state. */
	private final Map<ETestGapState, Integer> stateCounts = new EnumMap<>(ETestGapState.class);

	/** The test gap ratio. */
	private final double testGapRatio;

	/** The commit the data was read at. */
	private final CommitDescriptor commit;

	/** The baseline (epoch milliseconds). */
	private final long baselineTimestamp;

	/** The coverage partitions that were considered. */
	private final List<String> partitions;

	/** The projects whose coverage was considered in addition (cross annotation). */
	private final List<String> crossAnnotationProjects;

	/** Constructor. */
	public TestGapTreeMapWrapper(MethodBasedTreeMapNode treemap, CounterSet<ETestGapState> states, double testGapRatio,
			CommitDescriptor commit, long baselineTimestamp, List<String> partitions,
			Collection<String> crossAnnotationProjects) {
		this.treemap = treemap;
		for (ETestGapState state : states.getKeys()) {
			stateCounts.put(state, states.getValue(state));
		}
		this.testGapRatio = testGapRatio;
		this.commit = commit;
		this.baselineTimestamp = baselineTimestamp;
		this.partitions = new ArrayList<>(partitions);
		this.crossAnnotationProjects = new ArrayList<>(crossAnnotationProjects);
	}

	/** @see #treemap */
	public MethodBasedTreeMapNode getTreemap() {
		return treemap;
	}

	/** @see #testGapRatio */
	public double getTestGapRatio() {
		return testGapRatio;
	}

	/** Returns this wrapper as JSON. */
	public String serializeToJson() {
		return JsonUtils.serializeToJSON(this);
	}
}
