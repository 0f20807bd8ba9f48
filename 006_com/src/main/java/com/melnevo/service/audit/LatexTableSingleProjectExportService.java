/*
 * Handles a project-scoped GET request that renders one LaTeX table for each requested table type
 * and returns all of them joined into a single string. process reads the language and the table
 * types from the query and builds one ProjectDataAccessor for the project and target path. It then
 * reuses that accessor for every table, so all tables draw on the same project and path.
 */
package com.melnevo.service.audit;

import com.melnevo.service.audit.latex.ProjectDataAccessor;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service to retrieve a String containing different metric latex tables for
 * Project
 */
@ASolmeRioService(id = "latex-table-single-export", scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Service for exporting Latex tables containing metrics for the project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String",
		description = "Returns the Latex table for the specified projects.")
@ASolmeRioServiceParameterDocs({@ASolmeRioServiceParameterDoc(name = "tableTypes", methods = {EHttpMethod.GET},
		description = "The table types containing specific metrics. For possible values see java enumeration "
				+ "EAuditExportTable. Table types are separated by comma in a list.", required = true),
		@ASolmeRioServiceParameterDoc(
				name = "language",
				methods = {EHttpMethod.GET},
				description = "The language in which a table is created.",
				required = true)})
public class LatexTableSingleProjectExportService extends LatexTableExportServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		EAuditExportLanguage language = getLanguage(query);
		// Tables appear in the output in the order of this list; if the list is empty, the
		// response is an empty string.
		List<EAuditExportTable> metrics = getAuditExportTableTypes(query);
		StringBuilder stringBuilder = new StringBuilder();
		// The cleaned query target limits the exported data to that path within the project.
		String uniformPath = UniformPathUtils.cleanPath(query.getTarget());
		// The project label is looked up in the requested language, so the tables carry a
		// localized name for the project.
		ProjectDataAccessor accessor = getProjectDataAccessor(getServiceInfo().getProjectId(),
				language.getMessage(EAuditMessageKey.APPLICATION_PROJECT), uniformPath);
		for (EAuditExportTable metric : metrics) {
			// Two newlines after each table leave a blank line between tables, which LaTeX treats
			// as a paragraph break; the last table is followed by them as well.
			stringBuilder.append(getLatexTable(metric, language, accessor)).append("\n\n");
		}
		return serializeObjectToHttp(stringBuilder.toString(), query);
	}
}
