/*
 * Web UI service that renders the redundant literals as a treemap. loadTreemapParameters first
 * lets the base class read its treemap options. It then computes the filtered literal list with
 * RedundantLiteralService.getRedundantLiterals, using the same request parameters as that service.
 * computeTreemapNode opens the metric directory index and schema for the requested path and hands
 * them, together with that list, to a fresh RedundantLiteralTreeMapBuilder. The list is instance
 * state, so it must be loaded before nodes are computed.
 */
package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;

@ASolmeRioService(id = RedundantLiteralTreeMapService.SERVICE_NAME, scopes = {ESolmeRioServiceScope.PROJECT}, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDocs({
        @ASolmeRioServiceParameterDoc(name = RedundantLiteralService.MIN_LITERAL_SIZE, methods = {EHttpMethod.GET}, description = "The minimum literal size in characters.", required = false),
        @ASolmeRioServiceParameterDoc(name = RedundantLiteralService.MIN_OCCURRENCES, methods = {EHttpMethod.GET}, description = "The minimum occurrences of a literal.", required = false),
        @ASolmeRioServiceParameterDoc(name = RedundantLiteralService.INCLUDE_REGEX_PARAMETER_NAME, methods = {EHttpMethod.GET}, description = "Regular expression for included literals", required = false),
        @ASolmeRioServiceParameterDoc(name = RedundantLiteralService.EXCLUDE_REGEX_PARAMETER_NAME, methods = {EHttpMethod.GET}, description = "Regular expression to exclude literals", required = false),
})
public class RedundantLiteralTreeMapService extends TreeMapServiceBase<TreeMapNode> {

    /**
     * Service name.
     */
    public static final String SERVICE_NAME = "redundant-literal-treemap";

    // Starts empty, so a node computed before loadTreemapParameters would show no literals
    // anywhere.
    List<RedundantLiteralService.RedundantLiteralInfo> redundantLiterals = new ArrayList<>();

    @Override
    protected void loadTreemapParameters(HttpQuery query) throws StorageException, BadRequestException, InternalServiceException {
        super.loadTreemapParameters(query);
        try {
            // Unlike RedundantLiteralService.process, no schema check precedes this call, so a
            // failure to open the index surfaces as the exception thrown from
            // getRedundantLiterals.
            this.redundantLiterals = RedundantLiteralService.getRedundantLiterals(query, determineHistoryOption(query), getProjectStorageSystem());
        } catch (ServiceException e) {
            // Every ServiceException, including the BadRequestException for an invalid regex or an
            // unreadable index, is reported as an internal error.
            throw new InternalServiceException(e);
        }
    }

    @Override
    protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
            throws StorageException, TreeMapBuilderException {
        // A new builder per call rebuilds the per-file counters from the full literal list each
        // time, whatever subtree is requested.
        RedundantLiteralTreeMapBuilder redundantLiteralTreeMapBuilder = new RedundantLiteralTreeMapBuilder(ResourceServiceUtils.openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(), historyAccessOption), ResourceServiceUtils.getMetricDirectorySchema(uniformPath, getProjectStorageSystem()), treemapRequestOptions.areaMetricIndex, redundantLiterals);
        return redundantLiteralTreeMapBuilder.buildTreeMap(uniformPath);
    }

}
