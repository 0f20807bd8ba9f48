package com.melnevo.index.findings;

import com.melnevo.index.configuration.TriggerConfigurationBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.resource.TokenElementIndex;

/**
 * Configuration of the {@link StyleCopExecutor}, which runs StyleCop on the files of C# projects: a change of the
 * content that adds or changes a C# file starts it.
 */
public class StyleCopConfiguration extends TriggerConfigurationBase {

	/** Constructor. */
	public StyleCopConfiguration() {
		super("StyleCop", "The report of StyleCop on C# files.", Set.of(ELanguage.CS), null);
	}

	/** {@inheritDoc} */
	@Override
	protected TriggerBuilder[] createTriggers() {
		TriggerBuilder trigger = new TriggerBuilder(StyleCopExecutor.class, ETriggerConcurrency.PARALLEL)
				.startOnDelta(TokenElementIndex.INDEX_NAME, ELanguage.CS);
		trigger.addBlockParameter("output", "filename", "stylecop.xml");
		return new TriggerBuilder[] { trigger };
	}
}
