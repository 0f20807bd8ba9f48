/*
 * Builds the false positive filters for one analysis and one language. Dead store analyses get two
 * filters for every language plus extra ones for C++, C# and ABAP, while null pointer analyses get
 * filters only for C++.
 */
package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.EDataflowAnalysis;
import com.melnevo.index.dataflow.filters.abap.ReportWithFormsDeadStoreFilter;
import com.melnevo.index.dataflow.filters.c.DeadStoreOnPointerParameterFilter;
import com.melnevo.index.dataflow.filters.c.NullPointerFindingOnStatementWithLambda;
import com.melnevo.index.dataflow.filters.c.NullUseInSizeofFilter;
import com.melnevo.index.dataflow.filters.cs.CsCallbackParameterFilter;
import com.melnevo.index.dataflow.filters.cs.CsDelegateParameterFilter;
import com.melnevo.index.dataflow.filters.cs.OutParameterInConditionFalsePositiveFilter;
import com.melnevo.index.dataflow.filters.cs.OutRefParameterDeadStoreFilter;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.DataflowConfiguration;

/** Creates the false positive filters that apply to an analysis of elements of a language. */
public class DataflowFalsePositiveFilterFactory {

	/** Returns the filters for the analysis of elements of the language, configured by the configuration. */
	public static List<IFalsePositiveFilter> createFilters(EDataflowAnalysis analysis, ELanguage language,
			DataflowConfiguration config) {
		List<IFalsePositiveFilter> filters = new ArrayList<>();
		switch (analysis) {
		case DEAD_STORE:
			// The config is read only here, so a null config fails for dead store analyses but is
			// never touched for null pointer analyses.
			filters.add(new TrivialValueDeadStoreFilter(config.getTrivialValues()));
			filters.add(new TrivialVariableDefinitionDeadStoreFilter());
			// Language filters follow the two shared filters in the list; any other language keeps
			// just those two.
			if (language == ELanguage.CPP) {
				filters.add(new DeadStoreOnPointerParameterFilter());
			} else if (language == ELanguage.CS) {
				filters.add(new CsCallbackParameterFilter());
				filters.add(new CsDelegateParameterFilter());
				filters.add(new OutParameterInConditionFalsePositiveFilter());
				filters.add(new OutRefParameterDeadStoreFilter());
			} else if (language == ELanguage.ABAP) {
				filters.add(new ReportWithFormsDeadStoreFilter());
			}
			break;
		case NULL_POINTER:
			// For every language other than C++ the returned list is empty.
			if (language == ELanguage.CPP) {
				filters.add(new NullPointerFindingOnStatementWithLambda());
				filters.add(new NullUseInSizeofFilter());
			}
			break;
		// Reached only for a constant added to EDataflowAnalysis later; a null analysis throws
		// NullPointerException at the switch instead.
		default:
			throw new IllegalArgumentException("Unknown dataflow analysis " + analysis);
		}
		return filters;
	}
}
