package org.solmerio.engine.index.configuration.instance;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * An analysis profile: the languages and tools analyzed in a project, the quality indicators to
 * compute and the values of global analysis options.
 */
public class AnalysisProfile extends NamedConfigurableObjectBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The analyzed languages. */
	@JsonProperty("languages")
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	/** The tools whose results are integrated. */
	@JsonProperty("tools")
	private final Set<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);

	/** The quality indicators. */
	@JsonProperty("qualityIndicators")
	private final List<QualityIndicator> qualityIndicators = new ArrayList<>();

	/** Constructor. */
	public AnalysisProfile(String name, Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		super(name);
		this.languages.addAll(languages);
		this.tools.addAll(tools);
	}

	/** Constructor for deserialization. */
	@SuppressWarnings("unused")
	private AnalysisProfile() {
		super(null);
	}

	/** Returns the analyzed languages. */
	public Set<ELanguage> getLanguages() {
		return languages;
	}

	/** Returns the tools whose results are integrated. */
	public Set<EAnalysisTool> getTools() {
		return tools;
	}

	/** Returns the quality indicators. */
	public List<QualityIndicator> getQualityIndicators() {
		return qualityIndicators;
	}

	/** Adds a quality indicator. */
	public void addQualityIndicator(QualityIndicator qualityIndicator) {
		qualityIndicators.add(qualityIndicator);
	}
}
