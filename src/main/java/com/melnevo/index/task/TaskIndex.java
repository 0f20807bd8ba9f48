package com.melnevo.index.task;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.Task;

/**
 * Stores the tasks of a project by task id.
 */
@Index(name = TaskIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class TaskIndex extends SerializationBasedValueIndexBase<Task> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tasks";

	/** Constructor. */
	public TaskIndex(IStore store) {
		super(store);
	}

	/** Returns all tasks of the project. */
	public List<Task> getAllTasks() throws StorageException {
		return new ArrayList<>(getAllEntries().extractSecondList());
	}
}
