package com.melnevo.ui.service;

import com.melnevo.ui.build.EJavaScriptLibrary;

import java.util.Arrays;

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
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;

/**
 * Serves the files of the third-party JavaScript libraries ({@link EJavaScriptLibrary}), which are shipped as
 * resources below {@value #RESOURCE_DIRECTORY}.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = JavaScriptLibraryService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the files of the JavaScript libraries used by the web UI.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "the JavaScript file", description = "Returns the library file named by the target.")
public class JavaScriptLibraryService extends JavaScriptServiceBase {

	/** The name of the service. */
	public static final String SERVICE_NAME = "javascript-libraries";

	/** The resource directory holding the library files. */
	private static final String RESOURCE_DIRECTORY = "/js-lib/";

	/** Returns the path under which the given library file is served. */
	public static String getResourcePath(String fileName) {
		return SERVICE_NAME + "/" + fileName;
	}

	/** {@inheritDoc} */
	@Override
	protected String getScript(HttpQuery query) throws BadRequestException, InternalServiceException {
		String fileName = query.getTarget();
		if (!isLibraryFile(fileName)) {
			throw new BadRequestException("Unknown JavaScript library file: " + fileName);
		}
		String path = RESOURCE_DIRECTORY + fileName;
		if (!Resource.exists(JavaScriptLibraryService.class, path)) {
			throw new InternalServiceException("JavaScript library file is missing: " + fileName);
		}
		try {
			return Resource.of(JavaScriptLibraryService.class, path).getContent();
		} catch (ResourceException e) {
			throw new InternalServiceException("Could not read JavaScript library file " + fileName, e);
		}
	}

	/** Returns whether the given name is a file of one of the libraries. */
	private static boolean isLibraryFile(String fileName) {
		for (EJavaScriptLibrary library : EJavaScriptLibrary.values()) {
			if (Arrays.asList(library.getFileNames()).contains(fileName)) {
				return true;
			}
		}
		return false;
	}
}
