package eu.galriro.check.cpp.clang.base;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.util.clang.visitors.FindingCollectingClangCursorVisitorBase;
import eu.galriro.clang.Clang;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class for checks that traverse the libclang syntax tree of a C/C++ file with a finding-collecting visitor.
 */
public abstract class ClangCursorVisitorCheckBase extends CheckImplementationBase {

	/** Parses the file with libclang, traverses it with the visitor and reports the visitor's findings. */
	@Override
	public void execute() throws CheckException {
		String uniformPath = context.getUniformPath();
		String text = context.getUnfilteredTextContent();
		SWIGTYPE_p_CXTranslationUnitImpl translationUnit;
		try {
			translationUnit = Clang.parseTranslationUnit(uniformPath, text);
		} catch (UnsupportedOperationException | UnsatisfiedLinkError e) {
			throw new CheckException("Clang is not available: " + e.getMessage(), e);
		}
		try {
			FindingCollectingClangCursorVisitorBase visitor = createVisitor(translationUnit, uniformPath, text);
			Clang.clang_visitChildren(Clang.clang_getTranslationUnitCursor(translationUnit), visitor);
			for (Pair<CheckTextRegionLocation, String> finding : visitor.getFindings()) {
				context.createFindingForOffsets(finding.getSecond(), finding.getFirst().rawStartOffset,
						finding.getFirst().rawEndOffset, ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT);
			}
		} finally {
			Clang.clang_disposeTranslationUnit(translationUnit);
		}
	}

	/** Creates the visitor for the translation unit of the file. */
	protected abstract FindingCollectingClangCursorVisitorBase createVisitor(
			SWIGTYPE_p_CXTranslationUnitImpl translationUnit, String uniformPath, String fileText);
}
