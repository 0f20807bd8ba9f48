package org.solmerio.engine.sourcecode.analysis.shallowparsed;

import com.melnevo.index.configuration.TriggerConfigurationBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configuration of the {@link PhpNamingConventionAnalyzer} for PHP projects: method names must be in camel case (as
 * PSR-1 demands).
 */
public class PhpNamingConventionConfiguration extends TriggerConfigurationBase {

	/** The pattern of method names. */
	private static final String METHOD_PATTERN = "[a-z][a-zA-Z0-9]*";

	/** Constructor. */
	public PhpNamingConventionConfiguration() {
		super("PHP Naming Conventions", "Method names that are not in camel case.", Set.of(ELanguage.PHP), null);
	}

	/** {@inheritDoc} */
	@Override
	protected TriggerBuilder[] createTriggers() {
		TriggerBuilder trigger = new TriggerBuilder(PhpNamingConventionAnalyzer.class, ETriggerConcurrency.PARALLEL);
		trigger.addBlockParameter("method", "pattern", METHOD_PATTERN);
		return new TriggerBuilder[] { trigger };
	}
}
