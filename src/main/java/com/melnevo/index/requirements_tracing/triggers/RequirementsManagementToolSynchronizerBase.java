package com.melnevo.index.requirements_tracing.triggers;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;

/**
 * Base class of the periodic steps that import the spec items of a requirements management tool into the
 * {@link SpecItemIndex} and the {@link SpecItemHistoryIndex}, connecting with the credentials of an external account.
 */
public abstract class RequirementsManagementToolSynchronizerBase extends PeriodicAnalysisStepBase {

	/** The identifier of the external account to connect with. */
	@StepParameter("account-identifier")
	protected String accountIdentifier;

	/** Provides access to the credentials of external accounts. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	protected ExternalCredentialsIndex externalCredentialsIndex;

	/** The latest version of the spec items. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected SpecItemIndex specItemIndex;

	/** The history of the spec items. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected SpecItemHistoryIndex specItemHistoryIndex;

	/** Imports the spec items that changed since the last run. */
	@Override
	public abstract void execute() throws StorageException;
}
