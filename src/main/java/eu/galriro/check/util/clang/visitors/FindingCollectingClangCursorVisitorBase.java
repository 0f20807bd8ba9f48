package eu.galriro.check.util.clang.visitors;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.clang.ClangCursorVisitor;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class of cursor visitors that collect findings while traversing a translation unit.
 */
public abstract class FindingCollectingClangCursorVisitorBase extends ClangCursorVisitor {

	/** The translation unit. */
	protected final SWIGTYPE_p_CXTranslationUnitImpl translationUnit;

	/** The uniform path of the analyzed file. */
	protected final String uniformPath;

	/** The text of the analyzed file. */
	protected final String fileText;

	/** The collected findings: location and message. */
	private final List<Pair<CheckTextRegionLocation, String>> findings = new ArrayList<>();

	/** Constructor. */
	protected FindingCollectingClangCursorVisitorBase(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
			String uniformPath, String fileText) {
		this.translationUnit = translationUnit;
		this.uniformPath = uniformPath;
		this.fileText = fileText;
	}

	/** Records a finding. */
	protected void reportFinding(CheckTextRegionLocation location, String message) {
		findings.add(new Pair<>(location, message));
	}

	/** Returns the collected findings: location and message. */
	public List<Pair<CheckTextRegionLocation, String>> getFindings() {
		return findings;
	}
}
