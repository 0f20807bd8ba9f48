package com.melnevo.ui.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;

/**
 * User option selecting the metrics that are shown for the containers (directories) in the code perspective. Users
 * without this option see {@link #DEFAULT_VISIBLE_METRICS}.
 */
public class CodeContainerVisibleMetricsOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the option. */
	public static final String OPTION_NAME = "code.container.metrics.visibility";

	/** The metrics visible by default. */
	public static final List<String> DEFAULT_VISIBLE_METRICS = Collections.unmodifiableList(
			Arrays.asList("Files", "Lines of Code", "Source Lines of Code", "Clone Coverage", "Findings"));

	/** The names of the visible metrics. */
	@JsonProperty("visibleMetrics")
	@AOptionFieldDescription(description = "The metrics shown for directories")
	public List<String> visibleMetrics = new ArrayList<>(DEFAULT_VISIBLE_METRICS);

	/** {@inheritDoc} */
	@Override
	public String validate() {
		return null;
	}
}
