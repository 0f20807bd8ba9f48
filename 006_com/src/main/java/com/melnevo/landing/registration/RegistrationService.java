/*
 * Anonymous web service that registers a user from a PUT request whose JSON body holds the
 * username, the email address and optional newsletter flags. process first confirms that
 * registration is enabled in the server options. registerUser then validates the input, creates a
 * random password and mails it. After that it stores the user together with the groups named in
 * the registration options, and finally subscribes the address to the chosen Mailchimp groups.
 * Validation problems come back as a plain message string serialized into the normal response, so
 * callers must read the response body to tell them from success.
 */
package com.melnevo.landing.registration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.core.mail.MailTemplateUtils;
import com.melnevo.landing.mailchimp.MailChimpGrouping;
import com.melnevo.landing.mailchimp.MailChimpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.IUserAuthenticator;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to register new users.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "register", scopes = {ESolmeRioServiceScope.GLOBAL}, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service to register new users.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'", description = "Registeres a new user.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "username", methods = EHttpMethod.PUT, required = true, description = "The username to use for the newly registered user."),
		@ASolmeRioServiceParameterDoc(name = "emailAddress", methods = EHttpMethod.PUT, required = true, description = "The email address to save as contact for the new user. This address will be subscribed to the newsletter if the user so chose."),
		@ASolmeRioServiceParameterDoc(name = "blog", methods = EHttpMethod.PUT, required = false, description = "Set this if the user should be subscribed to the blog newsletter."),
		@ASolmeRioServiceParameterDoc(name = "news", methods = EHttpMethod.PUT, required = false, description = "Set this if the user should be subscribed to the news newsletter."),


}) public class RegistrationService extends SolmeRioServiceBase {

	/** Parameter for the option to get news. */
	protected static final String NEWS_PARAMETER = "news";

	/** Parameter for the option to get blog news. */
	protected static final String BLOG_PARAMETER = "blog";

	/** Parameter for the username. */
	protected static final String USERNAME_PARAMETER = "username";

	/** Parameter for the email. */
	protected static final String EMAIL_PARAMETER = "emailAddress";

	/** The list id for the mail chimp */
	private static final String MAILCHIMP_LIST_ID = "MAILCHIMP_LIST_ID_PLACEHOLDER";

	/** The list id for the blog grouping. */
	private static final String LIST_ID = "GROUPING_ID_PLACEHOLDER";

	/** The url of the demo server. */
	private static final String DEMO_SERVER_URL = "http://demo.vendor.example";

	/** The support mail adress to send mails to */
	private static final String SUPPORT_MAIL = "support@vendor.example";

	// The enabled check runs before the method check, so a disabled registration reports not-found
	// even for a non-PUT request.
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {

		checkRegistrationEnabled(getGlobalStorageSystem());
		query.checkMethod(EHttpMethod.PUT);

		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);

		return registerUser(query, userIndex);

	}

	/**
	 * Checks if the registration is enabled.
	 * 
	 * @throws ServiceNotFoundException
	 */
	public static void checkRegistrationEnabled(SchemaAwareStorageSystem globalStorageSystem)
			throws ServiceNotFoundException, StorageException {
		// Disabled registration is reported as ServiceNotFoundException, so the endpoint answers
		// as if it did not exist.
		if (!getRegistrationOptions(globalStorageSystem).enabled) {
			throw new ServiceNotFoundException("User registration not enabled.");
		}

	}

	/** Gets the mail chimp API key.*/
	private static String getMailChimpAPIKey(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		return getRegistrationOptions(globalStorageSystem).mailChimpApiKey;
	}

	/** Gets the registration options. */
	private static RegistrationOptions getRegistrationOptions(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		// Reads the option stored under "server" and "registration.options". This is the
		// descriptor the landing bundle registers and its login decorator reads.
		return ServerOptionRegistry.getInstance().getOption("server", "registration.options",
				null, RegistrationOptions.class, optionIndex);
	}

	/**
	 * Registers the user.
	 * 
	 * @throws InternalServiceException
	 */
	private HttpResult registerUser(HttpQuery query, UserIndex userIndex)
			throws StorageException, ServiceException {
		// The body must be a flat JSON object with string values. A parse failure is wrapped in
		// InternalServiceException.
		Map<String, String> queryContent = getContentFromQuery(query);

		String emailAddress = queryContent.get(EMAIL_PARAMETER);
		// Checks run in this order: email, username, then uniqueness. The first failure returns
		// its message and no user is created. For example, a body with a username but an empty
		// emailAddress gets only the email message.
		if (StringUtils.isEmpty(emailAddress)) {
			return serializeObjectToHttp("Email adress may not be empty", query);
		}

		String username = queryContent.get(USERNAME_PARAMETER);
		if (StringUtils.isEmpty(username)) {
			return serializeObjectToHttp("Username may not be empty", query);
		}

		// An existing entry under this username stops registration before setUser could replace
		// that stored user.
		if (userIndex.getValue(username) != null) {
			return serializeObjectToHttp("A user with the username '" + username + "' already exists.", query);
		}

		// Only the username and email address are filled in; the remaining fields are empty
		// strings.
		User user = new User(username, "", "", emailAddress, "");

		// The password is set before mailing, so the welcome mail carries the plain text that
		// matches the stored authenticator. If mailing fails, the method returns before
		// finalizeUser, so the user is never stored.
		String password = setRandomPassword(user);
		if (!MailTemplateUtils.sendWelcomeMail(user, password, getGlobalStorageSystem(), getLogger(),
				DEMO_SERVER_URL, SUPPORT_MAIL)) {
			return serializeObjectToHttp(
					"A problem occurred when sending you your login information, please try again!", query);
		}

		// The user is stored once the mail has been sent, so the mailed login stays valid even if
		// the newsletter subscription fails afterwards.
		finalizeUser(userIndex, user);

		// Newsletter errors are thrown after the user has already been saved. A retry with the
		// same username therefore hits the existing-user check.
		subscribeToNewsletter(queryContent, emailAddress);

		return createSuccessResult();
	}

	/** Finalizes the user creation. */
	public void finalizeUser(UserIndex userIndex, User user) throws StorageException {
		getLogger().info("Creating user " + user.getUsername());

		// Groups are attached before setUser, so the stored user already carries its memberships.
		addToGroups(user);

		userIndex.setUser(user, getServiceInfo().getMessageBroker());
	}

	/**
	 * Sets a random password for the user and returns it.
	 */
	public String setRandomPassword(User user) {
		// Uses the authenticator registered as "HashedStored". The user gets the authenticator
		// generated from a 10-character random string, and the plain string is returned for the
		// welcome mail.
		IUserAuthenticator authenticator = AuthenticationManager.getInstance().getAuthenticator("HashedStored");

		String password = StringUtils.randomString(10);
		user.setAuthenticator(authenticator.generateNewAuthenticator(password));

		return password;
	}

	/** Returns the content field from the query as a map. */
	private static Map<String, String> getContentFromQuery(HttpQuery query) throws InternalServiceException {
		try {
			return JsonUtils.deserializeFromJson(query.getContent(),
					new TypeReference<Map<String, String>>() {
					});
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	/** Subscribes the new user to the newsletters if that was requested. */
	private void subscribeToNewsletter(Map<String, String> content, String emailAddress)
			throws StorageException, InternalServiceException {
		// Only the presence of a key counts, not its value. For example, "news": "false" still
		// subscribes to the news group.
		if (!content.containsKey(NEWS_PARAMETER) && !content.containsKey(BLOG_PARAMETER)) {
			// Nothing to do
			return;
		}
		try {
			List<String> groups = new ArrayList<>();

			if (content.containsKey(BLOG_PARAMETER)) {
				groups.add("CQSE Software Quality Blog Posts");
			}
			if (content.containsKey(NEWS_PARAMETER)) {
				groups.add("Melnevo Updates and Releases");
			}

			// With both keys present, the grouping lists the blog group first and the news group
			// second, under the LIST_ID grouping.
			MailChimpGrouping grouping = new MailChimpGrouping(LIST_ID, CollectionUtils.toArray(groups, String.class));

			// The Mailchimp API key is read from the registration options at the time of this
			// call.
			MailChimpUtils.subscribeUser(getMailChimpAPIKey(getGlobalStorageSystem()), MAILCHIMP_LIST_ID, emailAddress, grouping);

		} catch (IOException e) {
			// Only the IOException's message is carried into the new exception; the exception
			// itself is not passed on.
			throw new InternalServiceException("Error contacting Mailchimp API: " + e.getMessage());
		}
	}

	/** Adds the user to the groups depending on the server options. */
	private void addToGroups(User user) throws StorageException {
		// The user joins every existing group listed in the registration options. Both sides of each
		// membership are updated, and each group is saved individually.
		List<String> groups = getRegistrationOptions(getGlobalStorageSystem()).getGroups();
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);

		for (String groupName : groups) {
			UserGroup group = groupIndex.getValue(groupName);
			// A configured group name that has no stored group is logged and skipped, so
			// registration still completes.
			if (group == null) {
				getLogger().warn("Registration group '" + groupName + "' does not exist.");
				continue;
			}
			user.addGroup(group);
			group.addUser(user);

			groupIndex.setGroup(group);
		}
	}
}
