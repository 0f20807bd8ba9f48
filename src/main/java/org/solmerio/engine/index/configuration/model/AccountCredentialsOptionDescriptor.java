package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

/**
 * An option whose value names an account (external credentials).
 */
public class AccountCredentialsOptionDescriptor extends ConfigOptionDescriptorBase {

	/** Constructor. */
	/* package */ AccountCredentialsOptionDescriptor(AnalysisConfigurationBase configuration, Field field,
			AConfigExposed exposed) {
		super(configuration, field, exposed);
	}

	/** Returns the account named by the value (null for an empty value). */
	@Override
	protected Object parseValue(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		return new AccountCredentials(value.trim());
	}
}
