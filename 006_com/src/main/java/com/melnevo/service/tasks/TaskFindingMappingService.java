/*
 * Answers, for each finding ID in a comma-separated request body, which tasks contain that
 * finding, grouped by task status. process parses the IDs and an optional status filter, then
 * loads every task of the project once. getTasksForFinding then scans that shared list once per
 * finding. The result list keeps the order of the input IDs, with one map per ID.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Mapping of finding IDs to the IDs of the tasks containing them.
 */
@ASolmeRioService(id = "task-finding-mapping", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Allows to retrieve the mapping between findings and tasks.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "List<Map<ETaskStatus, Integer[]>>", description = "Returns the IDs of all tasks containing the given findings.")
public class TaskFindingMappingService extends SolmeRioServiceBase {

    /** {@inheritDoc} */
    @Override
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);

        // String.split drops trailing empty entries and does no trimming. "f1,f2" yields two IDs,
        // while "f1, f2" makes " f2" (with the space) the second ID.
        String[] findingIds = parseObjectFromHttpWithNullCheck(query, String.class).split(",");
        // The statuses come from the task-status parameter; an empty set later means no status
        // filtering.
        Set<ETaskStatus> taskStatuses = parseEnumList(ETaskStatus.class, "task-status", "Task status value", true,
                query);

        // Entry i of this list belongs to findingIds[i].
        List<Map<ETaskStatus, Integer[]>> result = new ArrayList<>(findingIds.length);

        // The tasks are loaded once and reused for every finding, so the work is the number of
        // findings times the number of tasks.
        List<Task> allTasks = taskIndex.getAllTasks();

        for (String findingId : findingIds) {
            result.add(getTasksForFinding(findingId, taskStatuses, allTasks));
        }

        return serializeObjectToHttp(result, query);
    }

    /**
     * Gets the tasks for a finding grouped by task status.
     */
    private static Map<ETaskStatus, Integer[]> getTasksForFinding(String findingId, Set<ETaskStatus> taskStatuses,
                                                                  List<Task> allTasks) {
        ListMap<ETaskStatus, Integer> resultingTasks = new ListMap<>();
        // The return value of filterAndMap is unused; the mapping lambda runs only to fill
        // resultingTasks. Example: if finding f1 is in tasks 7 and 9 with one status and in task
        // 12 with another, and the filter is empty, the result is {first: [7, 9], second: [12]}.
        CollectionUtils.filterAndMap(allTasks,
                task -> task.getFindingIds().contains(findingId) && (taskStatuses.isEmpty()
                        || taskStatuses.contains(task.getStatus())),
                task -> resultingTasks.add(task.getStatus(), task.getId()));
        // Only statuses that received an ID through add become keys, so statuses without matching
        // tasks are left out of the map.
        return resultingTasks.collectionsToArrays(Integer.class);
    }
}
