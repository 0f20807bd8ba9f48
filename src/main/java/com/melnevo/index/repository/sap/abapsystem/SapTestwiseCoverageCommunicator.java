package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.repository.sap.abapsystem.rfc.AbapRfcFunctionExecuterBase;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Fetches the testwise coverage of a manual test from the SAP system whose ABAP repository the project analyzes,
 * by calling {@value #COVERAGE_FUNCTION}.
 */
public class SapTestwiseCoverageCommunicator {

	/** The function module returning the coverage report of a test. */
	/* package */ static final String COVERAGE_FUNCTION = "/CQSE/GET_TESTWISE_COVERAGE";

	/** The project the coverage belongs to. */
	private final InternalProjectId projectId;

	/** The SAP user who executed the test. */
	private final String executingUser;

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** Constructor. */
	public SapTestwiseCoverageCommunicator(InternalProjectId projectId, String executingUser, IndexLayer indexLayer) {
		this.projectId = projectId;
		this.executingUser = executingUser;
		this.indexLayer = indexLayer;
	}

	/**
	 * Returns the testwise coverage report of the test with the given key (or the system's status message if it
	 * is not there yet) and the log of its processing in the SAP system.
	 */
	public Pair<String, String> getCoverageReportWithLog(String testKey) throws SolmeRioException {
		Set<String> configurationIds = AbapProjectUtils.resolveSapConfigurationIdsForProject(
				indexLayer.openGlobalIndex(ExternalCredentialsIndex.class),
				indexLayer.openProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class, null));
		if (configurationIds.isEmpty()) {
			throw new SolmeRioException("Project " + projectId + " analyzes no SAP ABAP system connection.");
		}
		String configurationId = configurationIds.iterator().next();
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		AbapSystemDescription systemDescription = AbapSystemDescription.getInstanceFromOptionIndex(configurationId,
				serverOptionIndex);
		if (systemDescription == null) {
			throw new SolmeRioException("No SAP connection configured for id " + configurationId);
		}
		GlobalSapSystemConnectionOption globalOption = ServerOptionRegistry.getInstance()
				.getServerOption(GlobalSapSystemConnectionOption.OPTION_NAME, GlobalSapSystemConnectionOption.class,
						serverOptionIndex);

		AbapRfcFunctionExecuterBase executer = new AbapRfcFunctionExecuterBase(configurationId, COVERAGE_FUNCTION,
				systemDescription, globalOption) {
			/** {@inheritDoc} */
			@Override
			protected void setImportParameters() {
				setImportParameter("I_TEST_KEY", testKey);
				setImportParameter("I_USER", executingUser);
			}
		};
		try {
			executer.executeRfcFunction();
		} catch (RepositoryException e) {
			throw new SolmeRioException("Fetching the testwise coverage of " + testKey + " failed", e);
		}
		return new Pair<>(new String(executer.getByteArrayExportParameter("E_REPORT"), StandardCharsets.UTF_8),
				new String(executer.getByteArrayExportParameter("E_LOG"), StandardCharsets.UTF_8));
	}
}
