/*
 * Builds one metric directory schema per requested path by merging what every global analysis
 * profile would produce for that path. process reads the path parameters and loads all profiles
 * from the global analysis profile index. getMergedMetricDirectorySchemas then reduces each
 * profile to cheaper tools and builds a dummy project from it. It feeds that project's schema for
 * every path into one ComposedMetricDirectorySchema per path and returns the merged results in the
 * order the paths were given.
 */
package com.melnevo.service.metrics.schema;

import com.melnevo.index.configuration.ProjectValidationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Returns the global metric schemas. In contrast to the directory schemas
 * (metric schemas) which are gathered on the project level, this service does
 * it on the global level by scanning all analysis profiles.
 */
@ASolmeRioService(id = GlobalMetricSchemaService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns an array of global metric schemas which comprises all metric schemas."
		+ " The array is in the same order as the provided paths.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MetricDirectorySchema", description = "Returns the global metric schema")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = GlobalMetricSchemaService.PATH_PARAMETER_NAME, description = "Adds one path for which the global schema should be returned.")
public class GlobalMetricSchemaService extends SolmeRioServiceBase {

	/**
	 * Tools that have a rather expensive configuration. These are left out of the
	 * reduced analysis profiles.
	 */
	private static final EnumSet<EAnalysisTool> TOOLS_WITH_EXPENSIVE_CONFIGURATIONS = EnumSet.of(EAnalysisTool.ESLINT,
			EAnalysisTool.TSLINT, EAnalysisTool.PC_LINT);

	/** Service name. */
	public static final String SERVICE_NAME = "metric-schema";

	/** The name of the parameter offering the path */
	protected static final String PATH_PARAMETER_NAME = "path";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		String[] uniformPaths = query.getParameters().get(PATH_PARAMETER_NAME);
		// A missing or empty path parameter becomes a single empty path, so the response always
		// holds at least one schema.
		if (uniformPaths == null || uniformPaths.length == 0) {
			String[] emptyArray = { "" };
			uniformPaths = emptyArray;
		}

		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		// Every profile in the global index is scanned, so the cost of the request grows with the
		// number of profiles.
		List<AnalysisProfile> allAnalysisProfiles = getAllAnalysisProfiles(analysisProfileIndex);

		List<MetricDirectorySchema> resultSchemas = getMergedMetricDirectorySchemas(allAnalysisProfiles, uniformPaths);

		return serializeObjectToHttp(resultSchemas, query);
	}

	private List<MetricDirectorySchema> getMergedMetricDirectorySchemas(List<AnalysisProfile> allAnalysisProfiles,
			String[] uniformPaths) {
		// Slot i collects schemas for uniformPaths[i]; keeping this index alignment is what makes
		// the output order match the input order.
		List<ComposedMetricDirectorySchema> composedMetricDirectorySchemas = CollectionUtils
				.repeat(i -> new ComposedMetricDirectorySchema(), uniformPaths.length);

		SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
		for (AnalysisProfile analysisProfile : allAnalysisProfiles) {
			// Failures are caught per profile: a profile that cannot be turned into a dummy
			// project is logged and skipped, while the remaining profiles still contribute to
			// every path.
			try {
				AnalysisProfile reducedProfile = getReducedAnalysisProfile(analysisProfile);

				// A dummy project is built once per profile and then queried for all paths, rather
				// than rebuilt for each path.
				SchemaAwareStorageSystem dummyProject = createDummyProject(reducedProfile,
						getServiceInfo().getSpecificationLoader(), globalStorageSystem);

				// With two paths and three working profiles, each of the two composed schemas
				// receives three partial schemas.
				for (int i = 0; i < uniformPaths.length; i++) {
					composedMetricDirectorySchemas.get(i)
							.add(ResourceServiceUtils.getMetricDirectorySchema(uniformPaths[i], dummyProject));
				}
			} catch (StorageException | TriggerCompilationException | ProjectConfigurationException | IOException e) {
				getLogger().error("Error when creating dummy project for profile " + analysisProfile.getName(), e);
			}
		}

		// Mapping keeps list order, so result i is the merged schema for uniformPaths[i].
		return CollectionUtils.map(composedMetricDirectorySchemas, ComposedMetricDirectorySchema::getMergedResult);
	}

	/**
	 * This method removes those tools from the analysisProfile that have a too
	 * expensive configuration. In addition, it removes all analysis groups from the
	 * quality indicators that are not contained in the reduced configuration
	 * template.
	 */
	private AnalysisProfile getReducedAnalysisProfile(AnalysisProfile analysisProfile)
			throws ProjectConfigurationException, StorageException {
		// Copying into a new set keeps removeAll from touching the profile's own tool collection;
		// a profile with only ESLINT and PC_LINT ends up with an empty tool set.
		Set<EAnalysisTool> reducedToolSet = new HashSet<>(analysisProfile.getTools());
		reducedToolSet.removeAll(TOOLS_WITH_EXPENSIVE_CONFIGURATIONS);
		// The template is built from the profile's languages and the reduced tools, and serves
		// here only to look up which analysis group names still exist.
		ConfigurationTemplate reducedTemplate = ConfigRegistry.getInstance().createConfigurationTemplate(
				analysisProfile.getLanguages(), reducedToolSet, getServiceInfo().getStorageLayer().openGlobalStorageSystem());

		// The reduced profile keeps the original name and languages but carries the reduced tool
		// set, which the dummy project is later built from.
		AnalysisProfile reducedProfile = new AnalysisProfile(analysisProfile.getName(), analysisProfile.getLanguages(),
				reducedToolSet);
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			reducedProfile.addQualityIndicator(qualityIndicator);

			// Groups are collected first and removed afterwards, so the collection returned by
			// getGroups is not changed while it is being iterated.
			List<AnalysisGroup> analysisGroupsToRemove = new ArrayList<>();
			for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
				// A group stays only if the reduced template knows its name; for example, a group
				// absent from the template after dropping ESLINT is removed.
				if (reducedTemplate.getAnalysisGroup(analysisGroup.getName()) == null) {
					analysisGroupsToRemove.add(analysisGroup);
				}
			}
			for (AnalysisGroup analysisGroup : analysisGroupsToRemove) {
				// Removal is applied to the indicator objects obtained from the original profile,
				// after they have been added to the reduced profile.
				qualityIndicator.removeGroup(analysisGroup);
			}
		}
		return reducedProfile;
	}

	/** Create a dummy project from the Project Validation Util class */
	public static SchemaAwareStorageSystem createDummyProject(AnalysisProfile analysisProfile,
			SpecificationLoader specificationLoader, SchemaAwareStorageSystem globalStorageSystem) throws StorageException, TriggerCompilationException, ProjectConfigurationException, IOException {
		StorageLayer dummyStorageLayer = ProjectValidationUtils.createDummyProject(specificationLoader, analysisProfile,
				Optional.empty(), globalStorageSystem);
		// The schema lookups in getMergedMetricDirectorySchemas run against this partition of the
		// dummy storage layer.
		return ProjectValidationUtils.getDummyProjectPartition(dummyStorageLayer);
	}

	/** Return all AnalysisProfiles */
	public static List<AnalysisProfile> getAllAnalysisProfiles(AnalysisProfileIndex analysisProfileIndex)
			throws StorageException {
		// Only the second list of the index entries, the profiles themselves, is returned.
		return analysisProfileIndex.getAllEntries().extractSecondList();
	}
}
