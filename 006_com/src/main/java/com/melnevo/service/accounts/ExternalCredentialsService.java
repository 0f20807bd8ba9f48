/*
 * Exposes accounts for external tools (name, URI, username, password, optional connector type) as
 * a REST element list stored in the global credentials index. Viewing, editing and deleting an
 * account are each checked per account, and creating one needs a global permission. Reads wrap
 * stored credentials in ExternalCredentialsData, which always puts the MASKED_PASSWORD placeholder
 * in place of the password; when that placeholder comes back in an update, the stored password is
 * written instead. Before an update or a delete, the connectors of every project not being deleted
 * are loaded through a ReplacingExternalCredentialsProvider that serves the new credentials for
 * this account name, and the connectors using the account are grouped by project. A delete is
 * refused with 400 if any project uses the account; an update is refused with 400 and per-project
 * messages if an affected connector fails validation, unless skipConnectorValidation is set.
 */
package com.melnevo.service.accounts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.permissions.PermissionFilterUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.ICredentialsBasedConnectorDescriptor;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.IConnectorEnum;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for CRUD operations on external credentials.
 */
@ASolmeRioService(id = "external-credentials",
		scopes = ESolmeRioServiceScope.GLOBAL,
		type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for CRUD operations on external credentials.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns accounts or a single account.", returnValue = "External credentials (Java type ExternalCredentialsData) " +
				"or a list of external credentials (Java Type List<ExternalCredentialsData>)."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, description = "Creates or updates a external credentials.", returnValue = "A success message or map of project validation errors (Java type Map<String,String[]>).")
})
@ASolmeRioServiceParameterDoc(name = ExternalCredentialsService.SKIP_CONNECTOR_VALIDATION, methods = {EHttpMethod.PUT,
		EHttpMethod.DELETE}, description = "If set to true the connector validation for connectors using the account is skipped.")
public class ExternalCredentialsService
		extends ElementListServiceBase<ExternalCredentialsService.ExternalCredentialsData> {

	/**
	 * Serves as password placeholder if credentials exist already and are not changed.
	 */
	public static final String MASKED_PASSWORD = "_#_mskd_#_";

	/**
	 * Query parameter to switch whether connector validation is performed or not.
	 */
	protected static final String SKIP_CONNECTOR_VALIDATION = "skipConnectorValidation";

	/** Constructor. */
	public ExternalCredentialsService() {
		// Hands the element type to the generic list-service base.
		super(ExternalCredentialsData.class);
	}

	// The empty body leaves the list request open to every caller, so visibility rests entirely on
	// the filtering in listElements and listElementNames.
	protected void checkGetAllPermissions() {
		// no checks needed here. We filter elements at listElements instead.
	}

	// Checks one basic permission for one account name in the external-tool-accounts scope, and
	// throws UnauthorizedException when the current user lacks it.
	private void checkExternalCredentialsPermission(String externalCredentialsName,
													EBasicPermission permission) throws UnauthorizedException {
		getPermissions().checkBasicPermission(
				EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, externalCredentialsName, permission);
	}

	@Override
	protected void checkGetPermissions(ExternalCredentialsData element) throws ServiceException {
		// A single GET needs VIEW on that account, while a listing only drops accounts the caller
		// cannot see.
		checkExternalCredentialsPermission(element.credentialsName, EBasicPermission.VIEW);
	}

	@Override
	protected void checkDeletePermissions(ExternalCredentialsData element) throws ServiceException {
		// Deleting needs DELETE on the account itself, not the global create permission.
		checkExternalCredentialsPermission(element.credentialsName, EBasicPermission.DELETE);
	}

	@Override
	protected void checkEditPermissions(ExternalCredentialsData oldElement) throws ServiceException {
		// Uses the stored element's name; elementUpdateQuery rejects renames, so this name is also
		// the one that gets written.
		checkExternalCredentialsPermission(oldElement.credentialsName, EBasicPermission.EDIT);
	}

	protected void checkCreatePermissions() throws ServiceException {
		// No account exists yet to hold a per-account permission, so creation is checked globally.
		getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS);
	}

	/** {@inheritDoc} */
	@Override
	protected void createPermissions(ExternalCredentialsData newElement) throws StorageException, UnauthorizedException {
		// The creator becomes owner, so their later per-account VIEW, EDIT and DELETE checks can
		// pass.
		getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
				newElement.credentialsName);
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalCredentialsData getElement(String accountName, HttpQuery query) throws StorageException {
		// Looks the account up by its exact name in the global credentials index.
		ExternalCredentials credentials = openGlobalIndex(ExternalCredentialsIndex.class, null).getExternalCredentials(
				accountName);
		if (credentials == null) {
			// A missing account is reported to the base class as null rather than as an exception.
			return null;
		}
		// Wrapping masks the password, so a GET never returns the stored secret.
		return new ExternalCredentialsData(credentials);
	}

	protected String[] listElementNames() throws StorageException {
		// Uses the same visibility filter as listElements, but keeps only the names.
		return CollectionUtils.toArray(CollectionUtils.map(
				PermissionFilterUtils.getVisibleExternalCredentials(getPermissions(),
						openGlobalIndex(ExternalCredentialsIndex.class, null)),
				credentials -> credentials.credentialsName), String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalCredentialsData[] listElements() throws StorageException {
		// Each visible account goes through the masking constructor, so listed entries also carry
		// the placeholder password.
		return CollectionUtils.toArray(CollectionUtils.map(PermissionFilterUtils.getVisibleExternalCredentials(
				getPermissions(), openGlobalIndex(ExternalCredentialsIndex.class, null)), ExternalCredentialsData::new),
				ExternalCredentialsData.class);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult elementDeleteQuery(ExternalCredentialsData accountToDelete, HttpQuery query)
			throws ServiceException, StorageException {
		// The map is keyed by project id; with skipConnectorValidation=true it comes back empty
		// and the delete always proceeds.
		ListMap<String, ConnectorDescriptorBase> affectedConnectorsByProject = getAffectedConnectorsByProject(
				accountToDelete.credentialsName, createExternalCredentialsFromData(accountToDelete), query);

		ListMap<String, String> errorsByProject = new ListMap<>();
		// Adds one message per project, however many connectors use the account; for example, two
		// connectors in project A and one in B give {A: [msg], B: [msg]}.
		for (String project : affectedConnectorsByProject.getKeys()) {
			errorsByProject.add(project, "Credentials are used by this project.");
		}
		if (!errorsByProject.getKeys().isEmpty()) {
			// Returns 400 with a JSON map from project id to message arrays, and nothing is
			// deleted or unassigned.
			return serializeObjectToHttp(errorsByProject.collectionsToArrays(String.class),
					query).createWithStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
		}

		// Only reached when no project uses the account; the base class then carries out the
		// delete.
		return super.elementDeleteQuery(accountToDelete, query);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(ExternalCredentialsData accountToDelete, HttpQuery query) throws StorageException, BadRequestException {
		/*
		 * no need to check here, as this is checked for already in elementDeleteQuery - Except for concurrently
		 * accessed projects but we might safely cut that off in this case ;)
		 */
		openGlobalIndex(ExternalCredentialsIndex.class, null).deleteExternalCredentials(createExternalCredentialsFromData(accountToDelete));
	}

	/** {@inheritDoc} */
	@Override
	protected void deletePermissions(ExternalCredentialsData elementToDelete) throws StorageException,
			UnauthorizedException {
		// Removes every role assignment tied to this account name, so the name carries no
		// permissions if it is created again.
		getPermissions().createPermissionModifier().removeBasicRoleInstanceAssignments(
				EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, elementToDelete.credentialsName);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult elementUpdateQuery(ExternalCredentialsData oldExternalCredentials,
											ExternalCredentialsData newExternalCredentials, HttpQuery query)
			throws ServiceException, StorageException {
		// Conversion fails with BadRequestException when the connector enum name doesn't match the
		// given connector type.
		ExternalCredentials actualCredentials = createExternalCredentialsFromData(newExternalCredentials);
		// Name and URI must be non-empty, even before the rename check.
		validateExternalCredentials(actualCredentials);
		// The comparison is exact and case-sensitive, so changing only the case of a name also
		// counts as a rename.
		if (!oldExternalCredentials.credentialsName.equals(newExternalCredentials.credentialsName)) {
			throw new BadRequestException(
					"Accounts can't be renamed. Delete old account and create a new one instead.");
		}

		// Projects are checked against the submitted credentials as if the update were already
		// stored.
		ListMap<String, ConnectorDescriptorBase> affectedConnectorsByProject = getAffectedConnectorsByProject(
				newExternalCredentials.credentialsName, actualCredentials, query);

		// Any failing connector stops the update before anything is written.
		Optional<HttpResult> validationError = validateConnectors(affectedConnectorsByProject, query);
		if (validationError.isPresent()) {
			return validationError.get();
		}
		// Only reached when every affected connector validated or the check was skipped.
		return super.elementUpdateQuery(oldExternalCredentials, newExternalCredentials, query);
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(ExternalCredentialsData oldExternalCredentials, ExternalCredentialsData newExternalCredentials, HttpQuery query)
			throws StorageException, BadRequestException {
		/*
		 * no need to check here, as this is checked for already in elementUpdateQuery - Except for concurrently
		 * accessed projects but we might safely cut that off in this case ;)
		 */
		ExternalCredentialsIndex credentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class, null);
		// The stored record is needed to restore the real password when the client sends back the
		// placeholder.
		ExternalCredentials existingCredentials = credentialsIndex.getExternalCredentials(newExternalCredentials.credentialsName);
		Optional<String> replacementPassword = Optional.empty();

		// A client that got an account by GET and returns it with an unchanged password sends
		// "_#_mskd_#_"; that is replaced by the stored password only when a stored record exists.
		if (existingCredentials != null && MASKED_PASSWORD.equals(newExternalCredentials.password)) {
			replacementPassword = Optional.of(existingCredentials.password);
		}

		// Overwrites the stored account under the same name, because renames were rejected
		// earlier.
		credentialsIndex.setExternalCredentials(createExternalCredentialsFromData(newExternalCredentials, replacementPassword));
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(ExternalCredentialsData newExternalCredentials, HttpQuery query)
			throws StorageException, BadRequestException {
		// A create runs no connector check; it only converts and validates before storing.
		ExternalCredentials actualCredentials = createExternalCredentialsFromData(newExternalCredentials);
		validateExternalCredentials(actualCredentials);
		// Stores under the submitted name through the same setter that updates use.
		openGlobalIndex(ExternalCredentialsIndex.class, null).setExternalCredentials(actualCredentials);
	}

	// Only name and URI are required; username, password and connector type may be empty or null.
	private static void validateExternalCredentials(ExternalCredentials newExternalCredentials)
			throws BadRequestException {
		if (StringUtils.isEmpty(newExternalCredentials.credentialsName)) {
			throw new BadRequestException("Account name can't be null or empty.");
		}
		if (StringUtils.isEmpty(newExternalCredentials.uri)) {
			throw new BadRequestException("Account uri can't be null or empty.");
		}
	}

	private ListMap<String, ConnectorDescriptorBase> getAffectedConnectorsByProject(String credentialsName,
																					ExternalCredentials updatedExternalCredentials, HttpQuery query)
			throws StorageException, InternalServiceException {
		// Skipping returns an empty map, which both callers take as "no project affected".
		if (query.getBooleanParameter(SKIP_CONNECTOR_VALIDATION)) {
			return new ListMap<>();
		}

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		// Storage layer used below to open each project's own storage.
		StorageLayer storageLayer = getServiceInfo().getStorageLayer();

		ListMap<String, ConnectorDescriptorBase> affectedConnectorsByProject = new ListMap<>();
		// Connectors loaded through this provider see the candidate credentials for this account
		// name and the stored ones for any other account.
		ReplacingExternalCredentialsProvider replacingExternalCredentialsProvider = new ReplacingExternalCredentialsProvider((IExternalCredentialsProvider) openGlobalIndex(ExternalCredentialsIndex.class, null), credentialsName, updatedExternalCredentials);
		// Walks every known project; the second list of the entries holds the project infos.
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			// Projects being deleted are ignored, so they never block a delete or an update.
			if (projectInfo.isDeleting()) {
				continue;
			}

			// Reads each project's configuration from its meta index.
			ProjectConfiguration configuration = storageLayer.openProjectStorageSystem(projectInfo.getId())
					.openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class);

			List<ConnectorDescriptorBase> connectorDescriptors = getConnectorsUsingAccount(configuration,
					credentialsName, replacingExternalCredentialsProvider);
			// Only projects with at least one matching connector become keys, so an empty key set
			// means the account is unused.
			if (!connectorDescriptors.isEmpty()) {
				affectedConnectorsByProject.addAll(projectInfo.getId(), connectorDescriptors);
			}
		}
		return affectedConnectorsByProject;
	}

	// Returns an empty Optional when all connectors pass; otherwise returns a ready 400 response.
	private Optional<HttpResult> validateConnectors(ListMap<String, ConnectorDescriptorBase> affectedConnectorsByProject, HttpQuery query) {
		ListMap<String, String> errorsByProject = new ListMap<>();

		for (String projectId : affectedConnectorsByProject.getKeys()) {
			for (ConnectorDescriptorBase connectorDescriptor : affectedConnectorsByProject.getCollection(projectId)) {
				try {
					// Any exception counts as a failure; the loop goes on, so the response lists
					// every failing connector, grouped by project.
					ConnectorUtils.validateConnector(connectorDescriptor);
				} catch (Exception e) {
					getLogger().warn("Rejected updated of external credentials due to project validation error.", e);
					// The exception message becomes the text the client sees for that project.
					errorsByProject.add(projectId, e.getMessage());
				}
			}
		}
		if (errorsByProject.getKeys().isEmpty()) {
			return Optional.empty();
		} else {
			// Serialized like the delete refusal: project id to an array of messages.
			HttpResult wrappedResult = serializeObjectToHttp(errorsByProject.collectionsToArrays(String.class),
					query);
			return Optional.of(wrappedResult.createWithStatusCode(HttpURLConnection.HTTP_BAD_REQUEST));
		}
	}

	// Loads every connector of one project and keeps those tied to the account name.
	private List<ConnectorDescriptorBase> getConnectorsUsingAccount(ProjectConfiguration configuration,
																	String credentialsName, ReplacingExternalCredentialsProvider replacingExternalCredentialsProvider)
			throws InternalServiceException {
		List<ConnectorDescriptorBase> affectedConnectors = new ArrayList<>();
		for (ConnectorConfiguration connectorConfiguration : configuration.getConnectors()) {
			try {
				// A fresh context for each connector, all sharing the same replacing provider.
				ConfigurationInitializationContext initializationContext = new ConfigurationInitializationContext(
						getGlobalStorageSystem(), replacingExternalCredentialsProvider);
				ConnectorDescriptorBase connectorDescriptor = ConnectorUtils
						.loadConnector(connectorConfiguration, initializationContext, configuration.getId());
				// Connectors that are not credentials-based, or that use a different account, are
				// dropped.
				getConnectorIfAffected(connectorDescriptor, credentialsName).ifPresent(affectedConnectors::add);
			} catch (ProjectConfigurationException e) {
				// One connector that cannot be loaded aborts the whole request with an internal
				// error naming that connector and project.
				throw new InternalServiceException("Error when loading connector "
						+ connectorConfiguration.getIdentifier() + " for project " + configuration.getId() + ".", e);
			}
		}
		return affectedConnectors;
	}

	private static Optional<ConnectorDescriptorBase> getConnectorIfAffected(ConnectorDescriptorBase connectorDescriptor,
																			String credentialsName) {
		// The account identifier must equal the name exactly; for example, "Main" does not match
		// "main".
		if (connectorDescriptor instanceof ICredentialsBasedConnectorDescriptor &&
				((ICredentialsBasedConnectorDescriptor) connectorDescriptor).getAccountIdentifier()
						.equals(credentialsName)) {
			return Optional.of(connectorDescriptor);
		}
		return Optional.empty();
	}

	private static ExternalCredentials createExternalCredentialsFromData(ExternalCredentialsData externalCredentialsData)
			throws BadRequestException {
		// With no replacement, the password sent in the data is used unchanged, placeholder
		// included.
		return createExternalCredentialsFromData(externalCredentialsData, Optional.empty());
	}

	private static ExternalCredentials createExternalCredentialsFromData(ExternalCredentialsData externalCredentialsData,
																		 Optional<String> replacementPassword) throws BadRequestException {
		// Connector type info is optional; when absent, the credentials get a null type info.
		ExternalCredentialsService.ConnectorTypeInfoData connectorTypeInfoData = externalCredentialsData.connectorTypeInfo;
		ExternalCredentials.ConnectorTypeInfo connectorTypeInfo = null;
		if (connectorTypeInfoData != null) {
			IConnectorEnum<?> connectorEnum = null;
			String connectorEnumName = connectorTypeInfoData.connectorEnum;
			// The connector type picks the enum whose constants the name is matched against.
			switch (connectorTypeInfoData.connectorType) {
				case ISSUE_TRACKER:
					// Matching ignores case; a name with no matching constant gives null, which is
					// caught below.
					connectorEnum = EnumUtils.valueOfIgnoreCase(EIssueTracker.class, connectorEnumName);
					break;
				case SOURCE_CODE_REPOSITORY:
					connectorEnum = EnumUtils.valueOfIgnoreCase(ERepositoryConnector.class, connectorEnumName);
					break;
				default:
					// Any other connector type raises an assertion failure rather than a client
					// error.
					CCSMAssert.fail("Unknown connector type: " + connectorTypeInfoData.connectorType);
			}
			// Rejects an enum name that is unknown for the chosen type with a 400 instead of
			// storing a partial type info.
			if (connectorEnum == null) {
				throw new BadRequestException("Invalid connector enum value: " + connectorEnumName);
			}
			connectorTypeInfo = new ExternalCredentials.ConnectorTypeInfo(
					externalCredentialsData.connectorTypeInfo.connectorType, connectorEnum);
		}
		// A replacement password takes precedence over the submitted one.
		String password = replacementPassword.orElse(externalCredentialsData.password);
		return new ExternalCredentials(externalCredentialsData.credentialsName, externalCredentialsData.uri,
				externalCredentialsData.username, password, connectorTypeInfo);
	}

	/** Class representing externalCredentials data. */
	@ExportToJavaScript
	public static final class ExternalCredentialsData extends Object {

		/** Property name. */
		private static final String CREDENTIALS_NAME_PROPERTY = "credentialsName";

		/** Property name. */
		private static final String URI_PROPERTY = "uri";

		/** Property name. */
		private static final String USERNAME_PROPERTY = "username";

		/** Property name. */
		private static final String PASSWORD_PROPERTY = "password";

		/** Property name. */
		private static final String CONNECTOR_TYPE_INFO_PROPERTY = "connectorTypeInfo";

		/**
		 * Name of the external credentials.
		 */
		@JsonProperty(CREDENTIALS_NAME_PROPERTY)
		public final String credentialsName;

		/**
		 * URI of the external tool.
		 */
		@JsonProperty(URI_PROPERTY)
		public final String uri;

		/**
		 * Username for login to the external tool.
		 */
		@JsonProperty(USERNAME_PROPERTY)
		public final String username;

		/**
		 * Password for login to the external tool.
		 * <p>
		 * For existing accounts, masked to '_#_mskd_#_'.
		 */
		@JsonProperty(PASSWORD_PROPERTY)
		public final String password;

		/**
		 * Info on connector type.
		 * <p>
		 * May be <code>null</code>.
		 */
		@JsonProperty(CONNECTOR_TYPE_INFO_PROPERTY)
		@Nullable
		public final ConnectorTypeInfoData connectorTypeInfo;

		/**
		 * Constructor. This is the same as a copy constructor, except that we mask passwords.
		 */
		public ExternalCredentialsData(ExternalCredentials externalCredentials) {
			// Copies name, URI and username as stored; the password is never copied.
			credentialsName = externalCredentials.credentialsName;
			uri = externalCredentials.uri;
			username = externalCredentials.username;
			// Every outgoing instance carries the placeholder; updateElement recognizes it on the
			// way back.
			password = MASKED_PASSWORD;

			// Stored credentials without type info produce data without type info, matching the
			// @Nullable field.
			if (externalCredentials.connectorTypeInfo == null) {
				connectorTypeInfo = null;
			} else {
				connectorTypeInfo = new ConnectorTypeInfoData(externalCredentials.connectorTypeInfo);
			}
		}

		/**
		 * Constructor used for JSON deserialization.
		 */
		@JsonCreator
		public ExternalCredentialsData(@JsonProperty(CREDENTIALS_NAME_PROPERTY) String credentialsName,
									   @JsonProperty(URI_PROPERTY) String uri,
									   @JsonProperty(USERNAME_PROPERTY) String username,
									   @JsonProperty(PASSWORD_PROPERTY) String password,
									   @JsonProperty(CONNECTOR_TYPE_INFO_PROPERTY) ConnectorTypeInfoData connectorTypeInfo) {
			// Keeps the values exactly as sent, including a null field or the placeholder
			// password.
			this.credentialsName = credentialsName;
			this.uri = uri;
			this.username = username;
			this.password = password;
			this.connectorTypeInfo = connectorTypeInfo;
		}
	}

	/**
	 * Representation class for data on an external credentials connector type.
	 */
	@ExportToJavaScript
	public static final class ConnectorTypeInfoData {
		/** Property name. */
		private static final String CONNECTOR_TYPE_PROPERTY = "connectorType";

		/** Property name. */
		private static final String CONNECTOR_ENUM_PROPERTY = "connectorEnum";

		/**
		 * Connector category; it chooses which enum connectorEnum is resolved against.
		 */
		@JsonProperty(CONNECTOR_TYPE_PROPERTY)
		public final EConnectorType connectorType;

		/**
		 * Name of the enum constant within that category; it is resolved ignoring case.
		 */
		@JsonProperty(CONNECTOR_ENUM_PROPERTY)
		public final String connectorEnum;

		/**
		 * Builds the object from JSON without checking it; the enum name is resolved only in
		 * createExternalCredentialsFromData.
		 */
		@JsonCreator
		public ConnectorTypeInfoData(@JsonProperty(CONNECTOR_TYPE_PROPERTY) EConnectorType connectorType,
									 @JsonProperty(CONNECTOR_ENUM_PROPERTY) String connectorEnum) {
			this.connectorType = connectorType;
			this.connectorEnum = connectorEnum;
		}

		/** Creates the data from the given connector type info. */
		public ConnectorTypeInfoData(ExternalCredentials.ConnectorTypeInfo connectorTypeInfo) {
			// Copies the type as stored.
			this.connectorType = connectorTypeInfo.connectorType;
			// The exact constant name, which resolves back to the same constant in the
			// case-insensitive lookup.
			connectorEnum = connectorTypeInfo.connectorEnum.name();
		}
	}
}
