package com.melnevo.ui.service;

import com.melnevo.ui.EMelnevoPerspective;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.lib.commons.collections.CaseInsensitiveMap;

/**
 * A JavaScript service that executes the start methods of the corresponding
 * perspective classes of the {@link EMelnevoPerspective}s.
 */
@Path("javascripts/start_{page}.js")
@ServiceType(EServiceType.WEB_UI)
@Cache(maxAge = 60 * 60 * 24 * 365)
public class JavaScriptPerspectiveStartService {

	/** The name of the landing page. */
	public static final String LANDING_SHORT_NAME = "landing";

	/** The entry point for the landing page. */
	public static final String MELNEVO_LANDING_SERVICE_ENTRY_POINT = "ts.landing.MelnevoLandingService";

	/** The name of the login page. */
	public static final String LOGIN_SHORT_NAME = "login";

	/** The entry point of the login page. */
	public static final String MELNEVO_LOGIN_SERVICE_ENTRY_POINT = "ts.login.MelnevoLoginService";

	/** The default entry point name for start methods. */
	private static final String DEFAULT_START_FUNCTION = ".start";

	/**
	 * A helper map which maps the simple name of perspectives to the entry point
	 * of the JavaScript class implementing the perspective.
	 */
	private static final CaseInsensitiveMap<String> SIMPLE_NAME_TO_ENTRY_POINT = new CaseInsensitiveMap<>();

	static {
		// Fill the helper map that matches the perspective name to the
		// respective
		// MelnevoService that needs to be called for this perspective.
		for (EMelnevoPerspective perspective : EMelnevoPerspective.values()) {
			// The map ignores case, so "Login" and "login" share one key. Landing and login are
			// put after the perspectives, so they replace a perspective with the same simple name.
			SIMPLE_NAME_TO_ENTRY_POINT.put(perspective.getSimpleName(), perspective.getJavaScriptEntryPoint());
		}

		// Add landing page
		SIMPLE_NAME_TO_ENTRY_POINT.put(LANDING_SHORT_NAME, MELNEVO_LANDING_SERVICE_ENTRY_POINT);

		// Add login page
		SIMPLE_NAME_TO_ENTRY_POINT.put(LOGIN_SHORT_NAME, MELNEVO_LOGIN_SERVICE_ENTRY_POINT);
	}

	/**
	 * Responses may be cached for 60*60*24*365 = 31,536,000 seconds (one year). The script depends
	 * only on the page name and this fixed map.
	 */
	@GET
	@Produces("text/javascript")
	@RequiresNoLogin
	public String getScript(@PathParam("page") String page) {
		// An unknown page gives 404. The page is only a lookup key and is never written into the
		// script.
		if (!SIMPLE_NAME_TO_ENTRY_POINT.containsKey(page)) {
			throw new NotFoundException();
		}

		return getScriptFor(SIMPLE_NAME_TO_ENTRY_POINT.get(page));
	}

	private static String getScriptFor(String javaScriptEntryPoint) {
		// "ts.login.MelnevoLoginService" yields
		// "window['ts.login.MelnevoLoginService.start']();". This calls a single global property
		// named by the whole dotted string, not a nested object path.
		return "window['" + javaScriptEntryPoint + DEFAULT_START_FUNCTION + "']();";
	}

	public static String getScriptNameForPage(String page) {
		// Must match the file part of the @Path pattern. The "javascripts/" prefix is not
		// included.
		return "start_" + page + ".js";
	}

}
