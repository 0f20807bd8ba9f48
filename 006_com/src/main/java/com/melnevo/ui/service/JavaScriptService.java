package com.melnevo.ui.service;

import com.melnevo.ui.BundleContext;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.JavaScriptServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * A service returning static files from our JavaScript manager. The target URI
 * is used as the name of the script file.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = JavaScriptService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the Javascript files based on the JavaScript manager.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "the JavaScript file", description = "Returns the JavaScript code.")
public class JavaScriptService extends JavaScriptServiceBase {

	/** name of the service. */
	public static final String SERVICE_NAME = "javascripts";

	/** {@inheritDoc} */
	@Override
	protected String getScript(HttpQuery query) throws InternalServiceException, BadRequestException {
		try {
			// The whole target is taken as the script file name.
			String scriptFileName = query.getTarget();
			// Every request uses the manager held by the BundleContext singleton.
			String result = BundleContext.getInstance().getJavaScriptManager().obtainScript(scriptFileName, getLogger());
			// A null result means the manager has no script of that name. This is reported as a
			// bad request, not an internal error.
			if (result == null) {
				throw new BadRequestException("JavaScript not found: " + scriptFileName);
			}

			return result;
		} catch (SolmeRioException e) {
			// A SolmeRioException means the manager itself failed. It is wrapped with its message
			// and cause.
			throw new InternalServiceException("Could not obtain JavaScript: " + e.getMessage(), e);
		}
	}
}
