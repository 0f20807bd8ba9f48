/*
 * Answers a GET request with the stored system information, grouped by process. process checks the
 * method and the view permission, then reads every valid fragment from the global system info
 * index and groups the fragments by process id. It wraps each group in a SystemProcessInfo, whose
 * constructor orders the fragments and turns each one into a SystemInfoSection of key-value
 * entries. The list, ordered by process id, is then serialized into the HTTP result.
 */
package org.solmerio.engine.service.admin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Returns information about the system.
 */
@ASolmeRioService(scopes = ESolmeRioServiceScope.GLOBAL, id = "system-info")
@ASolmeRioServiceDoc(description = "Returns system information.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns information about the system.", returnValue = "SystemInfo")
public class SystemInfoService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The method check runs first, so a non-GET request is rejected before permissions or
		// storage are touched.
		query.checkMethod(EHttpMethod.GET);

		// The permission check comes before the index is opened, so a caller without the view
		// permission causes no storage read.
		getPermissions().checkViewSystemStatus();

		SystemInfoIndex index = openGlobalIndex(SystemInfoIndex.class, null);

		// groupingBy maps each process id to the list of its fragments, keeping stream order
		// within each list; a null process id would make groupingBy throw a NullPointerException.
		Map<String, List<SystemInfoFragmentBase>> byProcessId = index.getAllValidFragments().stream()
				.collect(Collectors.groupingBy(SystemInfoFragmentBase::getProcessId));
		// No valid fragments at all is reported as an internal error rather than answered with an
		// empty list.
		if (byProcessId.isEmpty()) {
			throw new InternalServiceException(
					"Could not find any valid processes in the database, probably something went wrong with the system information library. Please have a look at the melnevo.log for further debugging.");
		}
		List<SystemProcessInfo> result = new ArrayList<>();
		// The keys of the grouping map have no defined order, so sorting them gives the same
		// process order on every call.
		for (String processId : CollectionUtils.sort(byProcessId.keySet())) {
			result.add(new SystemProcessInfo(processId, byProcessId.get(processId)));
		}

		return serializeObjectToHttp(result, query);
	}

	/** System information of a single process. */
	@ExportToJavaScript
	public static class SystemProcessInfo {

		/** The id of the process. */
		private final String processId;

		/** The information sections, sorted by fragment order and caption. */
		private final List<SystemInfoSection> sections;

		/** Constructor */
		private SystemProcessInfo(String processId, List<SystemInfoFragmentBase> fragments) {
			// The process id is the grouping key taken from the fragments, so all fragments passed
			// in share it.
			this.processId = processId;
			// Fragments are sorted by fragment order, with the caption breaking ties. For example,
			// (1, "Memory"), (0, "Java") and (1, "CPU") come out as Java, CPU, Memory.
			this.sections = CollectionUtils.map(
					CollectionUtils
							.sort(fragments,
									Comparator.comparing(SystemInfoFragmentBase::getFragmentOrder)
											.thenComparing(SystemInfoFragmentBase::getFragmentCaption)),
					fragment -> new SystemInfoSection(fragment));
		}
	}

	/** A captioned section of system information. */
	@ExportToJavaScript
	public static class SystemInfoSection {

		/** The caption of the section. */
		private final String caption;

		/** {@link SystemInfoEntry} entries */
		private final List<SystemInfoEntry> entries;

		/** Constructor */
		private SystemInfoSection(SystemInfoFragmentBase fragment) {
			this.caption = fragment.getFragmentCaption();
			// The entries are whatever key-value pairs the fragment itself produces, and they are
			// kept in that order.
			this.entries = fragment.convertToKeyValuePairs();
		}
	}
}
