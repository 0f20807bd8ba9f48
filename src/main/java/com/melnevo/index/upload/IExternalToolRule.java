package com.melnevo.index.upload;

import eu.galriro.check.framework.core.EFindingEnablement;

/**
 * A rule of an external analysis tool, as read from uploaded reports, from which a finding description is created.
 */
public interface IExternalToolRule {

	/** Returns the id of the rule. */
	String getId();

	/** Returns a short description of the rule. */
	String getShortDescription();

	/** Returns the full description of the rule, may be {@code null}. */
	String getFullDescription();

	/** Returns the default enablement (severity) of findings of the rule. */
	EFindingEnablement getFindingEnablement();
}
