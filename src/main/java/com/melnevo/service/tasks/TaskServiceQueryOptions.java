package com.melnevo.service.tasks;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.service.shared.data.ETaskStatus;

/** The query parameters that select and page the tasks of a project. */
public class TaskServiceQueryOptions {

	/** The statuses of the tasks to return; all tasks are returned if none is given. */
	@QueryParam("status")
	private List<ETaskStatus> statuses = new ArrayList<>();

	/** The index (in the list of matching tasks ordered by id) of the first task to return. */
	@QueryParam("start")
	@DefaultValue("0")
	private int start;

	/** The maximal number of tasks to return; zero or less means no limit. */
	@QueryParam("max")
	@DefaultValue("0")
	private int max;

	/** Returns the statuses of the tasks to return; empty for all tasks. */
	public List<ETaskStatus> getStatuses() {
		if (statuses == null) {
			return new ArrayList<>();
		}
		return statuses;
	}

	/** Returns the index of the first task to return. */
	public int getStart() {
		return Math.max(0, start);
	}

	/** Returns the maximal number of tasks to return; zero or less means no limit. */
	public int getMax() {
		return max;
	}
}
