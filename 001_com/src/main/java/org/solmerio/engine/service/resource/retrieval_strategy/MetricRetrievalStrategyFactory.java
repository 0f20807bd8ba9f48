package org.solmerio.engine.service.resource.retrieval_strategy;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * This class represents the factory for creating appropriate
 * {@link IMetricRetrievalStrategy} instances based on the uniform path type
 * RESTful requests will be directed at.
 */
public class MetricRetrievalStrategyFactory {

    /**
     * Returns an instance of the retrieval strategy based on the uniform path
     * type.
     *
     * @param uniformPath
     *            The uniform path.
     * @param projectStorageSystem
     *            The storage system.
     */
    public static IMetricRetrievalStrategy getStrategy(UniformPath uniformPath,
                                                       SchemaAwareStorageSystem projectStorageSystem) {

        UniformPath.EType uniformPathType = uniformPath.getType();

        // Each call creates a new strategy instance for the given storage system; nothing is
        // cached.
        switch (uniformPathType) {
            case ISSUES:
                return new IssueQueryMetricRetrievalStrategy(projectStorageSystem);
            case SPEC_ITEMS:
                return new SpecItemQueryMetricRetrievalStrategy(projectStorageSystem);
            case TEST_QUERY:
                return new TestQueryMetricRetrievalStrategy(projectStorageSystem);
            case NON_CODE:
                return new NonCodeMetricRetrievalStrategy(projectStorageSystem);
            case TEST:
                return new TestMetricRetrievalStrategy(projectStorageSystem);
            case CODE:
                return new CodeMetricRetrievalStrategy(projectStorageSystem);
            case ARCHITECTURE:
                return new ArchitectureMetricRetrievalStrategy(projectStorageSystem);
            default:
                // Any path type not listed here ends in an AssertionError. Since that is an Error,
                // a catch of Exception in the caller does not intercept it.
                throw new AssertionError("Resource type for uniform path " + uniformPath.toString()
                        + " cannot be determined!");
        }
    }
}
