/*
 * Answers a request for a file path with a link for opening that file externally, as a string, or
 * with null. The path is cleaned and its trailing slash removed, and anything that is not ABAP by
 * path gets null at once. For ABAP, the project's SAP system option must carry a system id, and
 * the file must have an entry in the content index at the requested history. A missing entry is an
 * internal service error, while empty content yields null. Otherwise an ADT resource URL is built
 * from the token element and the system id.
 */
package com.melnevo.service.resource;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.sap.SAPSystemOption;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.abap.adt.AdtResourceUrl;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns a link to open the given component in the corresponding IDE.
 */
@ASolmeRioService(id = "external-link", scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Allows obtaining an external link for a file, e.g. for opening it in an IDE")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "java.lang.String", description = "Returns the external link as a String")
@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving"
		+ " the time (in milliseconds since 1970) for which the data should"
		+ " be provided. This can optionally be prefixed by the name of the"
		+ " branch, followed by a colon.")
public class TokenElementExternalLinkService extends AnalysisAwareQueryBasedCachingService {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		String uniformPath = UniformPathUtils.cleanPath(query.getTarget());
		// Removing a trailing slash means the language check and the index lookup both use the
		// same bare path.
		uniformPath = StringUtils.stripSuffix(uniformPath, "/");

		// The language is decided from the path alone, before any index is opened.
		if (ELanguage.ABAP != ELanguage.fromPath(uniformPath)) {
			// links are only supported for ABAP
			return serializeObjectToHttp(null, query);
		}

		return serializeObjectToHttp(getLinkForAbap(uniformPath, determineHistoryOption(query)), query);
	}

	private String getLinkForAbap(String uniformPath, HistoryAccessOption historyAccessOption) throws StorageException, InternalServiceException {
		SAPSystemOption option = getSAPSystemOption();
		String systemId = option.sapSystemId;
		// Without a configured system id no link can be built, so null is returned before the
		// content index is read.
		if (StringUtils.isEmpty(systemId)) {
			return null;
		}

		TokenElementInfo tokenElementInfo = getTokenElementInfo(uniformPath, historyAccessOption);
		// A missing entry is treated as an error here, unlike empty content, which only yields
		// null.
		if (tokenElementInfo == null) {
			throw new InternalServiceException("No content found for " + uniformPath);
		}

		String content = tokenElementInfo.getText();
		if (StringUtils.isEmpty(content)) {
			return null;
		}

		return getAdtResourceUrl(tokenElementInfo, systemId);
	}

	private static String getAdtResourceUrl(TokenElementInfo tokenElementInfo, String systemId) throws InternalServiceException {
		try {
			AdtResourceUrl url = AdtUrlAnnotator.getAdtResourceUrl(tokenElementInfo, systemId);
			// The URL's URI is returned as a string, which is then serialized as the response.
			return url.getUri().toString();
		} catch (SolmeRioException e) {
			// Failures while building the URL are wrapped, so callers only see the service
			// exception type.
			throw new InternalServiceException(e);
		}
	}

	private TokenElementInfo getTokenElementInfo(String uniformPath, HistoryAccessOption historyAccessOption) throws StorageException {
		// The content index is chosen for this uniform path and history option via the project
		// storage system.
		TokenElementIndex contentIndex = ResourceServiceUtils.openContentIndex(uniformPath, historyAccessOption,
				getProjectStorageSystem());

		return contentIndex.getValue(uniformPath);
	}

	/**
	 * Obtains the SAP system option of the current project.
	 */
	private SAPSystemOption getSAPSystemOption() throws StorageException, AssertionError {
		// This index is opened with a null history option, unlike the content lookup, which uses
		// the request's option.
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		SAPSystemOption option = ProjectOptionRegistry.getInstance().getOption(
				getServiceInfo().getProjectId(), "sap.system", null, SAPSystemOption.class, projectOptionIndex);
		// A missing option fails the assertion, which is why the method declares AssertionError.
		CCSMAssert.isNotNull(option);
		return option;
	}



}
