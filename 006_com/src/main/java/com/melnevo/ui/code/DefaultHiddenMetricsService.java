/*
 * Returns, for a project path, the names of the metrics hidden by default in code or architecture
 * container views, but only while the requested visibility option has no stored value in the
 * global user option index. The request is permission-checked, the target path is normalized, and
 * the metric directory schema at that path supplies the candidate metrics; those in the
 * default-visible set are dropped.
 */
package com.melnevo.ui.code;

import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.ui.option.CodeContainerVisibleMetricsOption;

import java.util.List;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns the metrics that are hidden by default.
 */
@ASolmeRioService(id = "default-hidden-metrics", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the metrics that are hidden by default.")
@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can"
		+ " optionally be prefixed by the name of the branch, followed by a colon.")
public class DefaultHiddenMetricsService extends AnalysisAwareQueryBasedCachingService {

	/** The parameter key for the optionName. */
	private static final String OPTION_NAME_PARAMETER = "optionName";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		String uniformPath = UniformPathUtils.cleanPath(query.getTarget());
		// A trailing slash is removed so that a target such as "src/main/" is looked up as
		// "src/main".
		uniformPath = StringUtils.stripSuffix(uniformPath, "/");

		query.requireParameter(OPTION_NAME_PARAMETER);
		String optionName = query.getStringParameter(OPTION_NAME_PARAMETER);

		UserOptionIndex optionIndex = openGlobalIndex(UserOptionIndex.class, null);
		// Passing null to openGlobalIndex opens the index without further scoping; a null result
		// here means no value has been stored under this option name.
		IOption option = optionIndex.getValue(optionName);

		// Defaults are computed only when nothing is stored and the name is one of these two
		// visibility options; a stored option or any other name falls through to an empty list.
		if (option == null && (optionName.equals("code.container.metrics.visibility")
				|| optionName.equals("architecture.container.metrics.visibility"))) {
			return serializeObjectToHttp(calculateHiddenMetrics(uniformPath), query);
		}

		return serializeObjectToHttp(CollectionUtils.emptyList(), query);
	}

	/**
	 * Returns the list of metrics that are hidden by default.
	 */
	private List<String> calculateHiddenMetrics(String uniformPath) throws StorageException {
		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(uniformPath,
				getProjectStorageSystem());
		// Keeps schema entries whose name is not default-visible, in schema order, and returns
		// only their names; with entries A and B where only A is default-visible, the result is
		// ["B"].
		return CollectionUtils.filterAndMap(schema.getEntries(),
				e -> !CodeContainerVisibleMetricsOption.DEFAULT_VISIBLE_METRICS.contains(e.getName()),
				MetricDirectorySchemaEntry::getName);
	}
}
