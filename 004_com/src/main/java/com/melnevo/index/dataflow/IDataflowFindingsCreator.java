package com.melnevo.index.dataflow;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Turns a dataflow analysis result for one element into findings, keyed by element path.
 * Implementations may take extra context from the shallow parser entities and the offset
 * converters to place findings in the raw text.
 */
public interface IDataflowFindingsCreator<ResultT extends DataflowAnalysisResult<?, ?>> {

	/**
	 * Creates all findings for the given element and result.
	 * 
	 * @param fileEntities
	 *            the entities created by the shallow parser, useful for getting
	 *            the enclosing method of a certain location.
	 * @param offsetTransformer
	 *            the string offset transformer, used to create finding locations
	 *            without FilterableRegion problems
	 * @param rawLineOffsetConverter
	 *            the line offset converter used on raw content (before any
	 *            filtering occurred)
	 */
	public ListMap<String, IndexFinding> createFindings(TokenElementInfo node, ResultT result,
			List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException;

}
