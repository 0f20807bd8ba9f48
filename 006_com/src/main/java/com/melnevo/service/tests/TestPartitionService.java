/*
 * Lists test partitions from the project's test execution index, read at the commit given by the
 * optional t parameter. One endpoint returns every partition, and the other returns only the
 * partitions in which a given test was executed. Both require view permission on the project, open
 * the index in the same way, and differ only in the index query they make.
 */
package com.melnevo.service.tests;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns the list of all partitions that exist in the repository. Optionally, the list only contains the partitions
 * in which a specific test was executed.
 */
@Path("api/projects/{project}/test-partitions")
public class TestPartitionService extends ApiBase {

    /**
     * Returns a list of all partitions.
     */
    @GET
    @RequiresProjectPermission(value = EProjectPermission.VIEW)
    public List<String> getTestPartitions(
            @QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
            throws StorageException {
        // The t value, which may be absent, is turned into the history access option by
        // determineHistoryOption, so the partition list reflects that point in time.
        TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class,
                determineHistoryOption(commit));
        return testExecutionIndex.getPartitions();
    }

    /**
     * Returns the partitions in which the given test was executed.
     */
    @GET
    @RequiresProjectPermission(value = EProjectPermission.VIEW)
    @Path("{test : .*}")
    public List<String> getTestPartitions(
            @PathParam("test")
            @Parameter(description = "The path of the test for which to return the partitions.") UniformPath testUniformPath,
            @QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
            throws StorageException {
        TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class,
                determineHistoryOption(commit));
        // The test path comes from the rest of the URL through the {test : .*} pattern, so it can
        // contain slashes.
        return testExecutionIndex.getPartitionsForTest(testUniformPath);
    }
}
