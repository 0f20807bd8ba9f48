package org.solmerio.engine.index.configuration.project;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.AccountCredentialsOptionDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class that helps working with {@link ConnectorConfiguration}s and
 * {@link ConnectorDescriptorBase}s.
 */
public class ConnectorUtils {

	/** Name of the connector option holding the account. */
	public static final String ACCOUNT_IDENTIFIER = "Account";

	/**
	 * Loads the {@link ConnectorDescriptorBase} and validates it.
	 * 
	 * @param connector the connector configuration to load
	 * @param context   the initialization context
	 * @param projectId id of the project
	 * @throws ProjectConfigurationException
	 *             if loading or validation fails
	 */
	public static ConnectorDescriptorBase loadAndValidateConnector(ConnectorConfiguration connector,
			ConfigurationInitializationContext context, String projectId) throws ProjectConfigurationException {
		ConnectorDescriptorBase connectorDescriptor = loadConnector(connector, context, projectId);
		// Validation runs on the fully initialised descriptor, so validate() can rely on init
		// having run.
		validateConnector(connectorDescriptor);
		return connectorDescriptor;
	}

	/**
	 * Validates the connector descriptor.
	 *
	 * @param descriptor The connector descriptor to validate
	 * @throws ProjectConfigurationException if validation fails
	 */
	public static void validateConnector(ConnectorDescriptorBase descriptor) throws ProjectConfigurationException {
		try {
			descriptor.validate();
		} catch (ConnectorValidationException e) {
			throw new ProjectConfigurationException(
					"Could not validate connector '" + descriptor.getName() + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Loads a {@link ConnectorDescriptorBase} based on this connector configuration
	 * and the registered connector types in the config. Note that unknown options
	 * will result in an error.
	 *
	 * @param connector The connector configuration to load
	 * @param context   The initialization context for this connector
	 * @param projectId Used to set projectId on connector descriptor
	 * @return the descriptor belonging to this configuration
	 * @throws ProjectConfigurationException
	 *             if the descriptor could not be loaded
	 */
	public static ConnectorDescriptorBase loadConnector(ConnectorConfiguration connector,
			ConfigurationInitializationContext context, String projectId) throws ProjectConfigurationException {
		// Throws if the connector type is not registered, before any credentials index is opened.
		ConnectorDescriptorBase descriptor = createConnectorDescriptor(connector, projectId);
		try {
			applyConnectorOptions(connector, descriptor,
					context.getGlobalStorageSystem().openGlobalIndex(ExternalCredentialsIndex.class, null));
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}

		// Init runs only after every option is applied, so it sees the configured values and any
		// generated account name.
		descriptor.init(context);
		return descriptor;
	}

	/**
	 * Returns the connectors of the given repository connector type in the project configuration stored in the given
	 * (project) meta index. The result is empty if the project has no configuration or no such connector.
	 */
	public static List<ConnectorConfiguration> getRepositoryConnectors(MetaIndex metaIndex,
			ERepositoryConnector repositoryConnector) throws StorageException {
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		if (projectConfiguration == null) {
			return new ArrayList<>();
		}
		return projectConfiguration.getConnectorsByName(repositoryConnector.getReadableName());
	}

	/**
	 * Tries to extract an issue tracker connector (identified by
	 * {@link EIssueTracker}) from a given project storage layer.
	 */
	public static ConnectorDescriptorBase loadIssueTrackerConnectorFromStorage(String projectId,
			StorageLayer storageLayer, EIssueTracker issueTracker)
			throws StorageException, ProjectConfigurationException {

		if (projectId == null || storageLayer == null) {
			throw new ProjectConfigurationException(
					"Project id and storage layer reference required in order to load issue tracker connector.");
		}

		SchemaAwareStorageSystem globalStorageSystem = storageLayer.openGlobalStorageSystem();

		ConfigurationInitializationContext context = new ConfigurationInitializationContext(Optional.empty(),
				globalStorageSystem,
				(IExternalCredentialsProvider) globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class),
				ConfigurationInitializationContext.EInitializationReason.OTHER);

		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				storageLayer);

		if(projectConfiguration == null) {
			throw new ProjectConfigurationException(
					"Project configuration does not exist for provided project id and storage layer.");
		}

		ConnectorConfiguration connectorConfiguration = null;
		
		// No break here, so the last connector with the tracker's readable name wins when several
		// share it. An empty result leaves null and fails below.
		for (ConnectorConfiguration availableConnectorConfiguration : projectConfiguration.getConnectorsByName(
				issueTracker.getReadableName())) {
			connectorConfiguration = availableConnectorConfiguration;
		}

		if(connectorConfiguration == null) {
			throw new ProjectConfigurationException(
					"Project does not contain requested issue tracker connector.");
		}
		
		return loadConnector(connectorConfiguration, context, projectId);
	}

	/**
	 * Creates an empty {@link ConnectorDescriptorBase} based on the given
	 * {@link ConnectorConfiguration}.
	 * 
	 * @param projectId sets projectId on created connector descriptor
	 */
	public static ConnectorDescriptorBase createConnectorDescriptor(ConnectorConfiguration connector,
			String projectId) throws ProjectConfigurationException {
		ConnectorDescriptorBase descriptor = ConfigRegistry.getInstance().createConnectorDescriptor(connector.getType());
		if (descriptor == null) {
			throw new ProjectConfigurationException("No connector of type " + connector.getType()
					+ " registered. Please ensure that Melnevo has a valid license including this connector type.");
		}

		// A null id leaves the descriptor's project id as the descriptor set it.
		if (projectId != null) {
			descriptor.setProjectId(projectId);
		}

		return descriptor;
	}

	/**
	 * Applies option values from the configuration to a {@link ConnectorDescriptorBase}.
	 * Validates that there are no unknown options in the configuration.
	 * @throws ProjectConfigurationException if there are unknown options.
	 */
	private static void applyConnectorOptions(ConnectorConfiguration connector,
			ConnectorDescriptorBase descriptor, ExternalCredentialsIndex externalCredentialsIndex) throws ProjectConfigurationException {
		for (String optionName : connector.getOptionNames()) {
			ConfigOptionDescriptorBase option = descriptor.getOptionByName(optionName);
			if (option == null) {
				throw new ProjectConfigurationException(
						"Unknown option for connector " + connector.getIdentifier() + ": " + optionName);
			}

			// This must run before setValue. It may rewrite the "Account" option in the connector
			// configuration, and when this option is named "Account", setValue then picks up the
			// generated credentials name instead of the raw identifier.
			if (option instanceof AccountCredentialsOptionDescriptor) {
				generateAccountCredentialsOption(optionName, connector, externalCredentialsIndex);
			}

			// The value comes from the connector configuration after any account rewrite above,
			// not from the loop's start state.
			option.setValue(connector.getOptionValue(optionName));
		}
	}
	
	/**
	 * Tries to establish a new account based on the identifier provided via {@code optionName}.
	 * The connector's account option is set to the name of the generated account.
	 * @throws ProjectConfigurationException If the account could not be established.
	 */
	private static void generateAccountCredentialsOption(String optionName, ConnectorConfiguration connector, ExternalCredentialsIndex externalCredentialsIndex) throws ProjectConfigurationException {
		String accountIdentifier = connector.getOptionValue(optionName);
		// Without a value there is nothing to generate from, so the option is applied unchanged.
		if(accountIdentifier == null) {
			return;
		}

		try {
			ExternalCredentials externalCredentials = AccountCredentials
					.createOptionsFromAutoGenerateIdentifier(accountIdentifier, externalCredentialsIndex);
			// A null result leaves the connector's account option untouched.
			if(externalCredentials == null) {
				return;
			}
			connector.setOptionValue(ACCOUNT_IDENTIFIER, externalCredentials.credentialsName);
		} catch (StorageException e) {
			throw new ProjectConfigurationException("Could not generated account from identifier: " + accountIdentifier, e);
		}
	}

	/**
	 * Tries to parse an optional string containing a date formatted in ISO format (e.g "2023-12-21") and store as
	 * zoned date time.
	 */
	public static Optional<ZonedDateTime> parseDate(String formattedDate) {
		try {
			return Optional.of(parseDateGetStartOfDay(formattedDate));
		} catch (DateTimeParseException e) {
			return Optional.empty();
		}
	}

	/**
	 * Parses parameterized String for a date that is formatted as ISO and returns
	 * it as zoned {@link ZonedDateTime} value with time set to start of day. Takes
	 * system default time zone.
	 */
	private static ZonedDateTime parseDateGetStartOfDay(String formattedDate)
			throws DateTimeParseException {
		// For example, "2023-12-21" gives 2023-12-21T00:00 in the server's default zone, so the
		// same string maps to different instants on servers in different zones. A malformed string
		// throws DateTimeParseException. A null string is not caught by the callers here;
		// getTimestamp filters null and empty input first.
		return LocalDate.parse(formattedDate, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay(ZoneId.systemDefault());
	}

	/**
	 * Tries to parse an optional string containing a date formatted in ISO format (e.g, "2023-12-21") and returns it
	 * as {@link ZonedDateTime} field with time set to 23:59:59. Takes system's default time zone.
	 */
	public static Optional<ZonedDateTime> parseDateGetEndOfDay(String formattedDate) {
		try {
			// Adding one local day and then subtracting one second gives 23:59:59 of the same
			// date, for example "2023-12-21" gives 2023-12-21T23:59:59. Because plusDays works on
			// local date-time, this stays correct on days with a daylight-saving shift.
			return Optional
					.of(parseDateGetStartOfDay(formattedDate).plusDays(1).minusSeconds(1));
		} catch (DateTimeParseException e) {
			return Optional.empty();
		}
	}

	/** Gets an {@link Optional#empty empty Timestamp Optional} for a missing or malformed date. */
	public static Optional<Long> getTimestampForDate(String date) {
		return getTimestamp(date, someDate -> parseDate(someDate));
	}

	/** Gets an {@link Optional#empty empty Timestamp Optional} for a missing or malformed date. */
	public static Optional<Long> getTimestampForEndDate(String date) {
		return getTimestamp(date, someDate -> parseDateGetEndOfDay(someDate));
	}

	/** Gets a {@link Long timestamp} from a date String. */
	private static Optional<Long> getTimestamp(String date,
			Function<String, Optional<ZonedDateTime>> dateTransformer) {
		// Null and empty strings give an empty result without parsing. Only malformed non-empty
		// strings reach the parse failure path.
		if (StringUtils.isEmpty(date)) {
			return Optional.empty();
		}

		// The result is epoch milliseconds of the zoned value. For example, midnight of 1970-01-02
		// in a UTC server zone gives 86400000.
		return dateTransformer
				.apply(date).map(zonedDateTime -> zonedDateTime.toInstant().toEpochMilli());
	}
}
