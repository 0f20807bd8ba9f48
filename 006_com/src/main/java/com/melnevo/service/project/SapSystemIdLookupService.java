/*
 * Finds which of the caller's visible projects are configured with the SAP system ID given as the
 * request target. Each visible ID or alias is resolved to the real project ID, and the sap.system
 * option is read from that project's option index. Matches are collected in their original
 * ID-or-alias form, then sorted and serialized.
 */
package com.melnevo.service.project;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.sap.SAPSystemOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

@ASolmeRioService(id = "sap-sysid-projects", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Looks up Melnevo projects by SAP System ID.")
public class SapSystemIdLookupService extends SolmeRioServiceBase {
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		String sysid = query.getTarget();
		List<String> projects = new ArrayList<String>();

		StorageLayer storage = getServiceInfo().getStorageLayer();
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(storage);
		// Iterating only visible IDs or aliases limits the results to projects the caller may see.
		for (String idOrAlias : getPermissions().getVisibleProjectsIdsOrAliases()) {
			// The option lookup needs the resolved ID, while the result list keeps the ID or alias
			// as the caller knows it.
			String projectId = projectIndex.resolveAlias(idOrAlias);
			Optional<String> projectSapId = getSapSystemId(projectId, storage);
			// Projects without the option give an empty Optional and are skipped; the comparison
			// is exact and case-sensitive.
			if (projectSapId.filter(id -> id.equals(sysid)).isPresent()) {
				projects.add(idOrAlias);
			}
		}
		// Natural string order keeps the output independent of the order of the visible-project
		// list.
		Collections.sort(projects);

		return serializeObjectToHttp(projects, query);
	}

	private static Optional<String> getSapSystemId(String projectId, StorageLayer layer) throws StorageException {
		SchemaAwareStorageSystem projectStorage = layer.openProjectStorageSystem(projectId);
		ProjectOptionIndex index = projectStorage.openProjectIndex(ProjectOptionIndex.class, null);
		SAPSystemOption option = ProjectOptionRegistry.getInstance().getOption("<p>", "sap.system", null,
				SAPSystemOption.class, index);
		// A null option, or one whose sapSystemId is null, yields an empty Optional, because map
		// treats a null result as empty.
		return Optional.ofNullable(option).map(o -> o.sapSystemId);
	}
}
