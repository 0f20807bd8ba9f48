/*
 * Returns UI data for a Simulink model, or for one subsystem or Stateflow chart inside it, at the
 * requested point in history. process checks read permission, stores the history access option in
 * a field, resolves the target to an architecture element path, loads the model lazily from the
 * binary element index and walks down the requested name. That field is also read by
 * resolveModelPath, which SimulinkBlockUIData calls back through IModelResolver, so process must
 * set it before any UI data is built. generateContentHash appends a digest of the opaque libraries
 * option, so a change to that option yields a different hash.
 */
package com.melnevo.service.resource.simulink;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.simulink.option.SimulinkOpaqueLibrariesOption;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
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
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.ui.SimulinkBlockUIData;
import org.solmerio.lib.simulink.ui.SimulinkChartUiData;
import org.solmerio.lib.simulink.ui.SimulinkUiDataBase;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Service to load simulink models from the resource index and returning partial models.
 */
@ASolmeRioService(id = "simulink-model/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the content for the specified sub system of a simulink model (mdl and slx)"
		+ " or the model itself.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SimulinkModel", description = "Returns the content for the element provided after the slash.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "sub-system", description = "Specifies the sub system to be returned. If not set, the UI data for the model itself will be returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class SimulinkModelService extends AnalysisAwareQueryBasedCachingService
		implements SimulinkBlockUIData.IModelResolver {

	/** The name of the sub system property. */
	public static final String SUB_SYSTEM_PARAMETER = "sub-system";

	/** The history access option to use. */
	private HistoryAccessOption historyAccessOption;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Permission is checked before the target is parsed or any index is opened.
		getPermissions().checkReadCurrentProject();

		// After cleaning, a trailing slash is removed, so "models/a.mdl/" is looked up as
		// "models/a.mdl".
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		// This must run before loadModel, findModelElement and any model-path callback, because
		// all of them read the field set here.
		historyAccessOption = determineHistoryOption(query);

		// An empty default selects the model itself rather than a subsystem.
		String subSystemName = query.getStringParameter(SUB_SYSTEM_PARAMETER, "");

		Optional<String> resolvedPath = ResourceServiceUtils.resolveUniqueArchitectureElementPath(uniformPath,
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption));
		// An empty resolution result and a model the loader cannot find both end in the same
		// "Unknown element" bad request.
		SimulinkModel model = loadModel(resolvedPath.orElseThrow(() -> new BadRequestException("Unknown element: " + uniformPath)));
		return serializeObjectToHttp(findModelElement(model, subSystemName), query);
	}

	/**
	 * Loads the model by its uniform path.
	 */
	private SimulinkModel loadModel(String uniformPath) throws ServiceException, StorageException {
		// The loader reads through the binary element index at the same history option as the path
		// resolution.
		return new LazyModelLoader(openProjectIndex(BinaryElementIndex.class, historyAccessOption), getLogger())
				.getModelByUniformPath(uniformPath).orElseThrow(() -> new BadRequestException("Unknown element: " + uniformPath));
	}

	/**
	 * Finds the {@link SimulinkUiDataBase} for a given qualified name.
	 */
	private SimulinkUiDataBase findModelElement(SimulinkModel model, String qualifiedName)
			throws BadRequestException, StorageException {
		// The option is loaded before the name is checked, so model-level UI data also gets the
		// opaque libraries predicate.
		SimulinkOpaqueLibrariesOption libraryOption = loadSimulinkOpaqueLibrariesOption();

		List<String> names = SimulinkUtils.splitSimulinkId(qualifiedName);
		// An empty name, or one that splits into no parts, returns UI data for the whole model.
		if (StringUtils.isEmpty(qualifiedName) || names.isEmpty()) {
			return new SimulinkBlockUIData(model, this, libraryOption.getOpaqueLibrariesPatternAsPredicate());
		}
		// The first part must equal the model's name; for parts [M, A, B] the loop then looks up A
		// in M and B in A.
		if (!names.get(0).equals(model.getName())) {
			throw new BadRequestException("Unknown model element: " + qualifiedName);
		}
		SimulinkBlock block = model;
		for (int i = 1; i < names.size(); i++) {
			block = block.getSubBlock(names.get(i));
			if (block == null) {
				throw new BadRequestException("Unknown model element: " + qualifiedName);
			}
			// From a Stateflow block on, the remaining parts are chart state labels, not blocks;
			// for [M, A, C, S1] with C a Stateflow block, [S1] goes to findChart.
			if (block instanceof StateflowBlock) {
				return findChart(((StateflowBlock) block).getChart(), names.subList(i + 1, names.size()));
			}
		}
		// When the loop ends without a chart, the deepest block found is returned.
		return new SimulinkBlockUIData(block, this, libraryOption.getOpaqueLibrariesPatternAsPredicate());
	}

	/** Loads the opaque libraries option, falling back to a default option if none is set. */
	private SimulinkOpaqueLibrariesOption loadSimulinkOpaqueLibrariesOption() throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		// The option index is opened without the query's history option, and an unset option falls
		// back to a default instance.
		SimulinkOpaqueLibrariesOption libraryOption = ProjectOptionRegistry.getInstance().getOption("<p>",
				"simulink.opaque-libraries", null, SimulinkOpaqueLibrariesOption.class, projectOptionIndex);
		if (libraryOption == null) {
			return new SimulinkOpaqueLibrariesOption();
		}
		return libraryOption;
	}

	/**
	 * Parses the key of a state flow chart.
	 */
	private static SimulinkChartUiData findChart(StateflowChart chart, List<String> names) throws BadRequestException {
		StateflowState state;
		// Each label must name a sub-chart state of the current chart, whose sub-viewer becomes
		// the next chart; an empty list returns the starting chart.
		for (String name : names) {
			state = chart.getStateByLabel(name);
			if (state == null || !state.isSubChart()) {
				// The message quotes the whole label list, not just the label that failed.
				throw new BadRequestException("No state " + names + " found in " + chart.getResolvedId());
			}
			chart = state.getSubViewer();
		}
		return new SimulinkChartUiData(chart);
	}

	/** {@inheritDoc} */
	@Override
	public String resolveModelPath(String modelName, String containedBlock) {
		try {
			// Uses the history option stored by process, so this callback reads the same snapshot
			// as the model.
			SimulinkModelInfoIndex modelInfoIndex = openProjectIndex(SimulinkModelInfoIndex.class,
					historyAccessOption);

			List<String> pathsForBlockId = modelInfoIndex.getUniformPathsForBlockId(containedBlock);
			if (pathsForBlockId.isEmpty()) {
				// An unknown block yields null rather than an exception.
				return null;
			}

			// Several candidates are only warned about; the first path in the index's order is
			// returned.
			if (pathsForBlockId.size() > 1) {
				getLogger().warn(
						"Found multiple possible candidates for lookup of block reference " + containedBlock + ": "
								+ pathsForBlockId);
			}

			return pathsForBlockId.get(0);
		} catch (StorageException e) {
			// Storage failures are logged and reported as null, the same as an unknown block.
			getLogger().error("Failed to access storage for reference lookup of " + containedBlock, e);
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public String generateContentHash(HttpQuery query) throws StorageException, BadRequestException {
		String contentHash = super.generateContentHash(query);
		// The MD5 of the option's JSON form is appended to the inherited hash.
		return contentHash + Digester.createMD5Digest(JsonUtils.serializeToJSON(loadSimulinkOpaqueLibrariesOption()));
	}

}
