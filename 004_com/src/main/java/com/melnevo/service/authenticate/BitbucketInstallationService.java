/*
 * Returns the JSON descriptor that Bitbucket needs to install the app. The server's base URL is
 * read from the global server options, given a trailing slash, and used to build a fixed
 * descriptor object. Its nested helper classes supply the vendor, authentication, lifecycle and
 * webhook settings. Without a configured base URL the request fails with an internal server error,
 * because the descriptor would have no address to give Bitbucket.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.options.BaseUrlOption;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * API for installing the Bitbucket app.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "bitbucket-install", scopes = {
		ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Handles the installation of the Bitbucket App.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Returns Bitbucket app descriptor required for installing the app.", description = "Returns the Bitbucket app descriptor that is needed to successfully install the app on the Bitbucket server.")
public class BitbucketInstallationService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		ServerOptionIndex serverSettingsIndex = openGlobalIndex(ServerOptionIndex.class, null);
		String baseUrl = BaseUrlOption.getBaseUrl(serverSettingsIndex);
		if (baseUrl == null) {
			throw new ServiceException(
					"No base URL configured in Melnevo. Please correctly configure the base URL to successfully install the app.",
					HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		// The slash is added only when missing, so a base URL of a or a/ both become a/, and the
		// descriptor's base URL becomes a/bitbucket-app.
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(new BitbucketAppDescriptor(baseUrl)));
	}

	// A plain data holder turned into JSON as the response body. Its fields are filled by
	// initializers and the constructor, and it has no further logic.
	private static final class BitbucketAppDescriptor {

		String key = "melnevo-bitbucket-app";
		String name = "Melnevo App";
		String description = "This app shows a summary of the Melnevo Findings that a pull request introduces to the code base.";
		String baseUrl;
		List<String> scopes;
		List<String> contexts;
		Vendor vendor;
		AOauth authentication;
		LifeCycle lifecycle;
		Modules modules;

		public BitbucketAppDescriptor(String baseUrl) {
			this.baseUrl = baseUrl + "bitbucket-app";
			// These are the permissions the app requests: accounts, issues, writing to pull
			// requests, repositories and teams.
			scopes = Arrays.asList("account", "issue", "pullrequest:write", "repository", "team");
			contexts = Arrays.asList("account");
			vendor = new Vendor();
			authentication = new AOauth();
			lifecycle = new LifeCycle();
			modules = new Modules();
		}
	}

	private static final class Vendor {

		String name = "Example Vendor";
		String url = "https://vendor.example";

	}

	private static final class AOauth {

		String type = "jwt";

	}

	private static final class LifeCycle {

		/**
		 * These paths start with a slash and carry no host, and only baseUrl holds the server
		 * address.
		 */
		String installed = "/installed";
		String uninstalled = "/uninstalled";
	}

	private static final class Modules {

		List<Hook> webhooks = Collections.singletonList(new Hook());
	}

	private static final class Hook {

		/**
		 * This is a wildcard event value, and the list in Modules holds only this one hook.
		 */
		String event = "*";

		String url = "/web-hook";
	}
}
