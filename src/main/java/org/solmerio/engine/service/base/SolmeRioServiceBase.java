package org.solmerio.engine.service.base;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.engine.service.shared.data.User;

/**
 * Base class for services. A service instance processes a single query; the
 * information about the request (user, project, storage) is passed via
 * {@link #init(ISolmeRioServiceInfo)} before {@link #process(HttpQuery)} is
 * called. Provides shortcuts for storage access and for creating results.
 */
public abstract class SolmeRioServiceBase implements ISolmeRioService {

	/** The parameter used to pass the commit (timestamp, optionally with branch) to read at. */
	public static final String COMMIT_PARAMETER = "t";

	/** The payload of the result returned by {@link #createSuccessResult()}. */
	private static final String SUCCESS_MESSAGE = "success";

	/** The result that signals success of the call (the results are immutable, so one instance is shared). */
	protected static final HttpResult SUCCESS = createTextResult(SUCCESS_MESSAGE);

	/** The information about the current request. */
	protected ISolmeRioServiceInfo info;

	/** {@inheritDoc} */
	@Override
	public void init(ISolmeRioServiceInfo serviceInfo) {
		this.info = serviceInfo;
	}

	/** Returns the information about the current request. */
	protected ISolmeRioServiceInfo getServiceInfo() {
		return info;
	}

	/** Returns the logger of the current request. */
	protected ISolmeRioLogger getLogger() {
		return info.getLogger();
	}

	/** Returns the permissions of the current user. */
	protected ServicePermissions getPermissions() {
		return info.getPermissions();
	}

	/** Returns the current user. */
	protected User getUser() {
		return info.getUser();
	}

	/** Returns the global storage system. */
	protected SchemaAwareStorageSystem getGlobalStorageSystem() {
		return info.getGlobalStorageSystem();
	}

	/**
	 * Returns the storage system of the current project or <code>null</code>
	 * for global services.
	 */
	protected CommitResolvingStorageSystem getProjectStorageSystem() {
		return info.getProjectStorageSystem();
	}

	/** Opens the storage system of the given project. */
	protected CommitResolvingStorageSystem getProjectStorageSystem(String projectId) throws StorageException {
		return info.getProjectStorageSystem(projectId);
	}

	/** Opens a global index. */
	protected <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass, HistoryAccessOption historyOption)
			throws StorageException {
		return getGlobalStorageSystem().openGlobalIndex(indexClass, historyOption);
	}

	/** Opens an index of the current project. */
	protected <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass, HistoryAccessOption historyOption)
			throws StorageException {
		return getProjectStorageSystem().openProjectIndex(indexClass, historyOption);
	}

	/** Opens an index with dynamic name of the current project. */
	protected <T extends IProjectIndexWithDynamicName> T openProjectIndex(Class<T> indexClass, String name,
			HistoryAccessOption historyOption) throws StorageException {
		return getProjectStorageSystem().openProjectIndex(indexClass, name, historyOption);
	}

	/** Returns whether the index with the given name exists in the current project. */
	protected boolean projectIndexExists(String name) {
		return getProjectStorageSystem().hasIndex(name);
	}

	/** Opens the store with the given name of an index of the current project. */
	protected IStore openStoreInProject(String name, Class<? extends IndexBase> indexClass) throws StorageException {
		SchemaAwareStorageSystem storageSystem = getProjectStorageSystem();
		return storageSystem.openStoreChecked(name, indexClass, storageSystem, true, null);
	}

	/** Opens the commit descriptor index of the current project (public, so that it can serve as a factory). */
	public CommitDescriptorIndex openCommitDescriptorIndex() throws StorageException {
		return openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/**
	 * Returns the default branch name of the current project or
	 * <code>null</code> if none is set.
	 */
	protected String getDefaultBranchName() throws StorageException {
		return getDefaultBranchName(getProjectStorageSystem());
	}

	/**
	 * Returns the default branch name of the given project storage system or
	 * <code>null</code> if none is set.
	 */
	public static String getDefaultBranchName(SchemaAwareStorageSystem storageSystem) throws StorageException {
		return storageSystem.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
	}

	/**
	 * Returns the history access option for reading the head of the default
	 * branch of the current project (or the unbranched head if there is no
	 * default branch).
	 */
	protected HistoryAccessOption readDefaultBranchHead() throws StorageException {
		String defaultBranchName = getDefaultBranchName();
		if (defaultBranchName != null) {
			return HistoryAccessOption.readHead(defaultBranchName);
		}
		return HistoryAccessOption.readHeadUnbranched();
	}

	/**
	 * Parses a commit in service format (e.g. "branch:timestamp", "HEAD") and
	 * resolves it to a concrete commit of the current project. A
	 * <code>null</code> string denotes the head of the default branch.
	 */
	protected CommitDescriptor parseCommit(String commit) throws BadRequestException, StorageException {
		return resolve(parseUnresolvedCommit(commit));
	}

	/**
	 * Returns the branch of the commit given by the commit parameter ({@value #COMMIT_PARAMETER}) of the query, the
	 * default branch without the parameter.
	 */
	protected String getBranchName(HttpQuery query) throws BadRequestException, StorageException {
		return parseCommit(query.getStringParameter(COMMIT_PARAMETER)).getBranchName();
	}

	/**
	 * Resolves the direct parent of the given commit in the current project.
	 */
	protected CommitDescriptor resolveParent(CommitDescriptor commit) throws StorageException {
		return UnresolvedCommitDescriptorUtils.resolveParent(commit, openCommitDescriptorIndex());
	}

	/**
	 * Determines the history access option for reading at the commit given by
	 * the commit parameter ({@value #COMMIT_PARAMETER}) of the query. Without
	 * the parameter, the head of the default branch is read.
	 */
	protected HistoryAccessOption determineHistoryOption(HttpQuery query)
			throws BadRequestException, StorageException {
		String commit = query.getStringParameter(COMMIT_PARAMETER);
		if (commit == null) {
			return readDefaultBranchHead();
		}
		return IndexUtils.createReadHistoryAccessOption(parseCommit(commit));
	}

	/** Parses the given commit string into an unresolved commit. */
	private static UnresolvedCommitDescriptor parseUnresolvedCommit(String commit) throws BadRequestException {
		try {
			return UnresolvedCommitDescriptorUtils.parseCommit(commit);
		} catch (javax.ws.rs.BadRequestException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/** Resolves the given unresolved commit in the current project. */
	private CommitDescriptor resolve(UnresolvedCommitDescriptor commit) throws StorageException {
		return UnresolvedCommitDescriptorUtils.resolve(commit, this::openCommitDescriptorIndex);
	}

	/** Returns the projects visible to the current user, as given in the project index (without alias resolution). */
	protected List<String> getVisibleProjectsWithoutAliasResolution() throws StorageException {
		return getPermissions().getVisibleProjects(false, false, false);
	}

	/**
	 * Returns the projects visible to the current user, with aliases resolved
	 * to project ids.
	 */
	protected List<String> getVisibleProjectsWithAliasResolution() throws StorageException {
		return getPermissions().getVisibleProjects(true, false, false);
	}

	/**
	 * Returns whether the checkbox with the given name was checked in the
	 * submitted form, i.e. the parameter is present with value "on" or "true".
	 */
	protected static boolean isCheckboxParameterSet(HttpQuery query, String name) {
		String value = query.getStringParameter(name);
		return "on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
	}

	/**
	 * Parses the values of the given parameter (all values, each may be a
	 * comma-separated list) into a set of enum constants. Returns an empty set
	 * if the parameter is not present.
	 * 
	 * @param valueDescription
	 *            describes the values in the error message for invalid values
	 * @param ignoreCase
	 *            whether the values are matched to the enum constants ignoring
	 *            case
	 */
	protected static <E extends Enum<E>> Set<E> parseEnumList(Class<E> enumClass, String parameterName,
			String valueDescription, boolean ignoreCase, HttpQuery query) throws BadRequestException {
		Set<E> result = EnumSet.noneOf(enumClass);
		List<String> values = query.getStringListParameter(parameterName);
		if (values == null) {
			return result;
		}
		for (String value : values) {
			result.add(parseEnumValue(enumClass, value, valueDescription, ignoreCase));
		}
		return result;
	}

	/** Parses a single enum constant. */
	private static <E extends Enum<E>> E parseEnumValue(Class<E> enumClass, String value, String valueDescription,
			boolean ignoreCase) throws BadRequestException {
		for (E constant : enumClass.getEnumConstants()) {
			if (ignoreCase ? constant.name().equalsIgnoreCase(value) : constant.name().equals(value)) {
				return constant;
			}
		}
		throw new BadRequestException(valueDescription + " '" + value + "' is invalid. Allowed values: "
				+ EnumSet.allOf(enumClass));
	}

	/**
	 * Deserializes the JSON content of the query into an object of the given
	 * class. Returns <code>null</code> for empty content.
	 */
	protected static <T> T parseObjectFromHttp(HttpQuery query, Class<T> resultClass) throws BadRequestException {
		try {
			return JsonUtils.deserializeFromJson(query.getContent(), resultClass);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid request content: " + e.getMessage(), e);
		}
	}

	/**
	 * Deserializes the JSON content of the query into an object of the given
	 * class and fails if the content or any non-null field is missing.
	 */
	protected static <T> T parseObjectFromHttpWithNullCheck(HttpQuery query, Class<T> resultClass)
			throws BadRequestException {
		try {
			return JsonUtils.deserializeFromJsonWithNullCheck(query.getContent(), resultClass);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid request content: " + e.getMessage(), e);
		}
	}

	/**
	 * Serializes the given object into a result, as JSON or (if the client
	 * only accepts XML) as XML.
	 */
	protected HttpResult serializeObjectToHttp(Object object, HttpQuery query) {
		if (query.isJSONQuery()) {
			return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(object));
		}
		return new HttpResult(EMimeType.XML, XmlSerializationUtils.serializeToXML(object));
	}

	/** Creates a plain text result with the given text. */
	protected static HttpResult createTextResult(String text) {
		return new HttpResult(EMimeType.PLAIN, text);
	}

	/** Creates the result that signals success of the call. */
	public static HttpResult createSuccessResult() {
		return createTextResult(SUCCESS_MESSAGE);
	}

	/**
	 * Redirects the client to the given location (relative to the server's URL prefix) if it is interactive, i.e. a
	 * browser that accepts HTML; other clients (e.g. upload scripts) get the success message instead.
	 */
	protected HttpResult redirectIfInteractive(HttpQuery query, String location) {
		String accept = query.getXHeader("Accept");
		if (accept != null && accept.contains(EMimeType.HTML.getType())) {
			return HttpResult.createRedirect(location, getServiceInfo());
		}
		return createSuccessResult();
	}

	/** Creates a plain text result with the given HTTP status code and text (e.g. 201 with the id of a new element). */
	protected static HttpResult createDetailedHttpResult(int statusCode, String text) {
		return createTextResult(text).createWithStatusCode(statusCode);
	}
}
