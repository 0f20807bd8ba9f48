/*
 * Returns the metric schema that matches the kind of the requested path (issue, test, non-code or
 * code), as chosen by ResourceServiceUtils.getMetricDirectorySchema, and serializes it into the
 * HTTP result.
 */
package org.solmerio.engine.service.resource;

import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns the schema for a resource sub-tree.
 */
@ASolmeRioService(id = "metric-schema", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the metric schema for a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MetricDirectorySchema", description = "Returns the metric schema.")
@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time "
		+ "(in milliseconds since 1970) for which the data should be provided. "
		+ "This can optionally be prefixed by the name of the branch, followed by a colon.")
public class MetricSchemaService extends AnalysisAwareQueryBasedCachingService {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Read permission on the current project is checked before any schema index is opened.
		getPermissions().checkReadCurrentProject();

		// One trailing slash is stripped after cleaning, so "tests/" and "tests" select the same
		// schema.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		// The two-argument overload reads the unbranched head. A null schema is replaced by a new
		// empty MetricDirectorySchema, so the response always carries a schema object rather than
		// null.
		return serializeObjectToHttp(Optional
				.ofNullable(ResourceServiceUtils.getMetricDirectorySchema(uniformPath, getProjectStorageSystem()))
				.orElseGet(() -> new MetricDirectorySchema()), query);
	}

}
