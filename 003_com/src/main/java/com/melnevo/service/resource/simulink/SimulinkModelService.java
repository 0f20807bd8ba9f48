/*
 * Turns a request for a Simulink model, or one of its sub systems, into UI data. processQuery
 * stores the history access option, loads the model by uniform path and walks the qualified
 * sub-system name down the block tree. When the walk reaches a Stateflow block, the remaining
 * names are resolved as nested sub-chart states instead. The service is also passed to
 * SimulinkBlockUIData as the model resolver, and resolveModelPath reads the option stored by
 * processQuery, so it depends on a query having run first.
 */
package com.melnevo.service.resource.simulink;

import java.util.List;

import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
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
 * Server service to return the content of a simulink model as tree structure for
 * display in the UI.
 */
@ASolmeRioService(id = "simulink-model/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the content for the specified sub system of a simulink model (mdl and slx) or the model itself.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SimulinkModel", description = "Returns the content for the element provided after the slash.")
@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "sub-system", description = "Specifies the sub system to be returned. If not set, the UI data for the model itself will be returned.")
public class SimulinkModelService extends ResourceServiceBase
		implements SimulinkBlockUIData.IModelResolver {

	/** Name of the parameter that defines the sub system that should be returned. */
	public static final String SUB_SYSTEM_PARAMETER = "sub-system";

	// Set on each query and read later by loadModel and resolveModelPath, so both open indexes at
	// the same history point.
	private HistoryAccessOption historyAccessOption;

	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {
		// Must be stored before loadModel and before any resolver callback, since both read the
		// field.
		this.historyAccessOption = historyAccessOption;
		// A missing parameter becomes the empty string, which selects the whole model.
		String subSystemQualifiedName = query.getStringParameter(SUB_SYSTEM_PARAMETER, "");
		return findModelElement(loadModel(uniformPath), subSystemQualifiedName);
	}

	/** Loads the model during the query. */
	private SimulinkModel loadModel(String uniformPath) throws ServiceException, StorageException {
		// An unknown uniform path is reported to the client as a bad request, not as a null
		// result.
		return new LazyModelLoader(openProjectIndex(BinaryElementIndex.class, historyAccessOption), getLogger())
				.getModelByUniformPath(uniformPath)
				.orElseThrow(() -> new BadRequestException("Unknown element: " + uniformPath));
	}

	/**
	 * Finds the element specified by the qualified name and throws a
	 * {@link BadRequestException} if it cannot be found.
	 */
	private SimulinkUiDataBase findModelElement(SimulinkModel model, String qualifiedName)
			throws BadRequestException {
		List<String> names = SimulinkUtils.splitSimulinkId(qualifiedName);
		// Either an empty name or a name that splits into nothing returns UI data for the model
		// itself.
		if (StringUtils.isEmpty(qualifiedName) || names.isEmpty()) {
			return new SimulinkBlockUIData(model, this);
		}

		// The first name must equal the model name; the walk then starts at the model's own block.
		if (!names.get(0).equals(model.getName())) {
			throw new BadRequestException("Unknown model element: " + qualifiedName);
		}
		SimulinkBlock block = model;
		// Starts at index 1 because index 0 was matched against the model above.
		for (int i = 1; i < names.size(); i++) {
			block = block.getSubBlock(names.get(i));
			if (block == null) {
				throw new BadRequestException("Unknown model element: " + qualifiedName);
			}
			// Once a Stateflow block is hit, the names after it are chart states, not sub blocks.
			// For names [M, A, C, S] with C a Stateflow block, findChart receives [S].
			if (block instanceof StateflowBlock) {
				return findChart(((StateflowBlock) block).getChart(), names.subList(i + 1, names.size()));
			}
		}
		return new SimulinkBlockUIData(block, this);
	}

	/**
	 * Finds the chart for the given names in the given base chart.
	 */
	private static SimulinkChartUiData findChart(StateflowChart chart, List<String> names)
			throws BadRequestException {
		// Each name must be a state that is itself a sub chart; the walk then steps into that
		// state's sub viewer. An empty list returns the given chart.
		for (String name : names) {
			StateflowState state = chart.getStateByLabel(name);
			if (state == null || !state.isSubChart()) {
				throw new BadRequestException("No state " + names + " found in " + chart.getResolvedId());
			}
			chart = state.getSubViewer();
		}
		return new SimulinkChartUiData(chart);
	}

	/**
	 * Returns the uniform path for the given referenced (required) model or null if
	 * it cannot be found.
	 */
	@Override
	public String resolveModelPath(String modelName, String containedBlock) {
		try {
			SimulinkModelInfoIndex index = openProjectIndex(SimulinkModelInfoIndex.class, historyAccessOption);
			// Candidates are looked up only by the contained block id.
			List<String> candidates = index.getUniformPathsForBlockId(containedBlock);

			if (candidates.isEmpty()) {
				return null;
			}

			// With several candidates, the first one is taken and a warning is logged.
			if (candidates.size() > 1) {
				getLogger().warn(
						"Found multiple possible candidates for lookup of block reference " + containedBlock + ": "
								+ candidates);
			}
			return candidates.get(0);
		} catch (StorageException e) {
			// Storage failures are logged and reported as null, the same result as "not found".
			getLogger().error("Failed to access storage for reference lookup of " + containedBlock, e);
			return null;
		}
	}
}
