/*
 * Declares a configuration with one trigger, which runs the AnalysisReportIntegrator concurrently
 * with other runs, switches usage-data integration on, and binds two of its index names to
 * concrete indexes.
 */
package com.melnevo.index.report;

import com.melnevo.index.configuration.TriggerConfigurationBase;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;

import java.util.Set;

import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;

/**
 * Configuration of the {@link AnalysisReportIntegrator}, which parses the uploaded reports and counts the method usage
 * they hold.
 */
public class AnalysisReportConfiguration extends TriggerConfigurationBase {

	/** Constructor. */
	public AnalysisReportConfiguration() {
		super("External Reports", "The contents of uploaded reports and the method usage they hold.", Set.of(), null);
	}

	/** {@inheritDoc} */
	@Override
	protected TriggerBuilder[] createTriggers() {
		TriggerBuilder trigger = new TriggerBuilder(AnalysisReportIntegrator.class, ETriggerConcurrency.PARALLEL);
		// The parameter value is the string "true" set on the "value" key of the
		// "integrate-usage-data" block.
		trigger.addBlockParameter("integrate-usage-data", "value", "true");
		// Each rename maps the name the integrator uses to the INDEX_NAME of the index that serves
		// it.
		trigger.renameIndex("repository-log-file", RepositoryLogFileIndex.INDEX_NAME);
		trigger.renameIndex("abap-method-mappings", AbapScovMethodMappingIndex.INDEX_NAME);
		return new TriggerBuilder[] { trigger };
	}
}
