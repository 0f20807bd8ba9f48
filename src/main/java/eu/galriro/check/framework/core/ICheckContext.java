package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;

import eu.galriro.check.framework.core.phase.IExtractedValue;

import java.util.List;
import java.util.function.Function;

/**
 * The context a check runs in: the file being analyzed, the values of the global extraction phases, and the sink for
 * the check's findings.
 */
public interface ICheckContext extends ITokenElementContext {

	/** Returns the language of the file. */
	ELanguage getLanguage();

	/** Returns the unfiltered text of the file. */
	String getUnfilteredTextContent();

	/** Returns the top-level entities of the filtered syntax tree. */
	List<ShallowEntity> getAbstractSyntaxTree();

	/** Returns the type resolution of the filtered syntax tree. */
	ITypeResolution getTypeResolution();

	/**
	 * Returns the values that the given extraction phase extracted from all files.
	 */
	List<String> listAllPhaseValues(Class<? extends IGlobalExtractionPhase<?, ?>> phase);

	/**
	 * Returns a function that maps a value to the values with that value that the given extraction phase extracted
	 * from all files (<code>null</code> if there are none).
	 */
	<V extends IExtractedValue<?>> Function<String, List<V>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<?, ?>> phase);

	/**
	 * Creates a finding of the running check for the given region.
	 * 
	 * @param endOffset
	 *            the offset after the region (exclusive)
	 * @param view
	 *            the text the offsets refer to
	 */
	void createFindingForOffsets(String message, int startOffset, int endOffset,
			ECodeViewOption.ETextViewOption view) throws CheckException;

	/**
	 * Creates a finding of the running check for the given 1-based lines of the filtered text (both inclusive).
	 */
	void createFindingForLines(String message, int startLine, int endLine) throws CheckException;
}
