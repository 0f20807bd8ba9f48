/*
 * Describes the Jira issue tracker connector: it registers under EIssueTracker.JIRA, exposes a
 * multi-line cookie list as an expert setting, and hands those cookies both to the trigger
 * configuration and to every REST call it makes through JiraHttpUtils. validateAccountDetails
 * fetches the project list and checks it against the configured projects. fetchCustomFields turns
 * the server's custom field mapping into IssueCustomField entries.
 */
package com.melnevo.index.issues.jira;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueCustomField;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link com.melnevo.index.issues.BugTrackerConnectorDescriptorBase} implementation for Jira.
 */
public class JiraBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** URL to call to get the list of projects. */
	private static final String JIRA_REST_API_PROJECT_URL = "rest/api/2/project";

	/** Constructor. */
	public JiraBugTrackerConnectorDescriptor() {
		// A null credentials argument is passed on to the base class unchanged.
		this(null);
	}

	/** Constructor with existing credentials. */
	public JiraBugTrackerConnectorDescriptor(AccountCredentials credentials) {
		super(EIssueTracker.JIRA, credentials);
		// Runs only after the base constructor has received the tracker type and credentials.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		// The cast goes through the raw Class type so the compiler accepts the wildcard return
		// type; it is unchecked and performs no test at runtime.
		return (Class<? extends ISolmeRioProcessor>) (Class) JiraSynchronizer.class;
	}

	/** Cookies. */
	@AConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, description = "Pattern: (<domain>:)?<name>=<value>\n"
			+ "Lines starting with '##' are ignored.", multilineText = true, changeRequiresReAnalysis = false)
	private final List<String> cookies = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalParameters(triggerBuilder);
		// Passes the live cookies list, so whatever it holds when configuration runs is what the
		// trigger receives under "cookie.cookie-string".
		triggerBuilder.addBlockParameters("cookie.cookie-string", cookies);
	}

	/**
	 * Tests whether the credentials and URL allow to connect to Jira and whether all configured projects exist.
	 */
	public void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		try {
			// The configured cookies are sent with this request, so validation uses the same
			// cookies as later data retrieval.
			String json = JiraHttpUtils.getEntityAsJsonString(url, username, password, JIRA_REST_API_PROJECT_URL,
					cookies);

			if (!JsonUtils.isValidJson(json)) {
				// Only the first 100 characters of the response are logged, which keeps large
				// error pages out of the log.
				LOGGER.warn("Invalid JSON when connecting: " + StringUtils.truncate(json, 100, "..."));
				throw new ConnectorValidationException("Query for projects returned invalid JSON!");
			}
			// This check catches only the exact text "[]"; without it, a setup with no configured
			// projects would pass the loop below.
			if ("[]".equals(json)) {
				throw new ConnectorValidationException("Jira returned an empty project list (\"[]\").");
			}
			for (String project : getProjects()) {
				// This is a plain substring test on the raw JSON: project CORE passes if the text
				// "CORE" appears as any quoted string anywhere in the response.
				if (!json.contains("\"" + project + "\"")) {
					throw new ConnectorValidationException("Project " + project + " not found.");
				}
			}

		} catch (ParseException | IOException | URISyntaxException | BugTrackerException e) {
			// Transport and parse failures are wrapped into a single validation exception.
			// ConnectorValidationExceptions thrown above are not in the catch list and pass
			// through unchanged.
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	protected List<IssueCustomField> fetchCustomFields(String url, String username, String password)
			throws URISyntaxException, BugTrackerException, IOException, ConnectorValidationException {

		Map<String, String> customFieldMapping = JiraHttpUtils.getCustomFieldMapping(url, username, password, cookies);
		// Each map entry's value becomes the first constructor argument and its key the second.
		return CollectionUtils.map(customFieldMapping.entrySet(),
				entry -> new IssueCustomField(entry.getValue(), entry.getKey(), false)
		);
	}

}
