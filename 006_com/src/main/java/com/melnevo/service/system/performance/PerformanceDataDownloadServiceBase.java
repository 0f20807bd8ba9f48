package com.melnevo.service.system.performance;

import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for services that download performance data as a CSV file.
 */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the report as download.", returnValue = "A textual CSV report.")
public abstract class PerformanceDataDownloadServiceBase extends SolmeRioServiceBase {

    /** The separator that is put between values. */
    protected static final String SEPARATOR = ";";

    /** {@inheritDoc} */
    @Override
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        query.checkMethod(EHttpMethod.GET);
        getPermissions().checkAccessAdministrativeServices();

        return new HttpResult(EMimeType.CSV, createCsvContent(), HttpResult.getFileDownloadHeader());
    }

    /** Creates the actual CSV String that is returned. */
    protected abstract String createCsvContent() throws StorageException;

    /**
     * Open all performance indexes (includes system-wide index) as a pair list
     * mapping project IDs to indexes.
     */
    protected PairList<String, PerformanceIndexBase> openPerformanceIndexes() throws StorageException {
        return openPerformanceIndexes(getServiceInfo().getStorageLayer());
    }

    /**
     * Same as above for providing a reference to storage layer.
     */
    public static PairList<String, PerformanceIndexBase> openPerformanceIndexes(StorageLayer storageLayer)
            throws StorageException {
        PairList<String, PerformanceIndexBase> result = new PairList<>();
        result.add("##maintenance##",
                IndexUtils.openPerformanceIndex("##maintenance##", storageLayer));
        for (ProjectInfo project : IndexUtils.openProjectIndex(storageLayer).getAllEntries().extractSecondList()) {
            if (!project.isDeletingOrReanalyzing()) {
                result.add(project.getId(), IndexUtils.openPerformanceIndex(project.getId(), storageLayer));
            }
        }
        return result;
    }
}
