package org.solmerio.engine.index.shared;

import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A finding as stored in the findings index: a {@link DetachedFinding} with the id of its finding type, its assessment
 * and the time of the analysis that produced it. The type id of a finding is derived from its category and group (see
 * {@link #makeFindingTypeId(String, String)}); findings are yellow until the findings schema assesses their type.
 */
@ExportToJavaScript
public class IndexFinding extends DetachedFinding {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** Separates the parts of a finding type id. */
	private static final String TYPE_ID_SEPARATOR = "/";

	/** The id of the finding type. */
	private final String typeId;

	/** The assessment. */
	private ETrafficLightColor assessment;

	/** The time of the analysis that produced the finding (0 if unknown). */
	private long analysisTimestamp;

	/** Creates a finding. */
	public IndexFinding(String groupName, String categoryName, String message, ElementLocation location) {
		super(groupName, categoryName, message, location);
		this.typeId = makeFindingTypeId(categoryName, groupName);
		this.assessment = ETrafficLightColor.YELLOW;
	}

	/** Creates a finding from the given one (copying type id, assessment and analysis time of index findings). */
	public IndexFinding(DetachedFinding finding) {
		super(finding);
		if (finding instanceof IndexFinding) {
			IndexFinding indexFinding = (IndexFinding) finding;
			this.typeId = indexFinding.typeId;
			this.assessment = indexFinding.assessment;
			this.analysisTimestamp = indexFinding.analysisTimestamp;
		} else {
			this.typeId = makeFindingTypeId(finding.getCategoryName(), finding.getGroupName());
			this.assessment = ETrafficLightColor.YELLOW;
		}
	}

	/** Creates a finding from the given one with the given analysis time. */
	public IndexFinding(DetachedFinding finding, long analysisTimestamp) {
		this(finding);
		this.analysisTimestamp = analysisTimestamp;
	}

	/** Returns the type id of the findings of the given check (or finding group) of the given analysis group. */
	public static String makeFindingTypeId(String analysisGroup, String checkName) {
		return analysisGroup + TYPE_ID_SEPARATOR + checkName;
	}

	/** Returns the id of the finding type. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the assessment. */
	public ETrafficLightColor getAssessment() {
		return assessment;
	}

	/** Sets the assessment. */
	public void setAssessment(ETrafficLightColor assessment) {
		this.assessment = assessment;
	}

	/** Returns the time of the analysis that produced the finding. */
	public long getAnalysisTimestamp() {
		return analysisTimestamp;
	}

	/** Sets the time of the analysis that produced the finding. */
	public void setAnalysisTimestamp(long analysisTimestamp) {
		this.analysisTimestamp = analysisTimestamp;
	}

	/** Returns the further locations of the finding (the sibling locations). */
	public List<ElementLocation> getSecondaryLocations() {
		return getSiblingLocations();
	}
}
