package com.melnevo.index.report.parser;

import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;

/**
 * A report parser for ABAP coverage (SCOV) data, which needs the mapping of ABAP coverage method keys to methods.
 */
public interface IAbapScovHandlingParser extends IReportParser {

	/** Sets the index that maps ABAP coverage method keys to methods. */
	void setAbapScovMethodMappingIndex(AbapScovMethodMappingIndex mappingIndex);
}
