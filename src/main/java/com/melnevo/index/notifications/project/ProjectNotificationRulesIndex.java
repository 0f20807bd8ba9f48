package com.melnevo.index.notifications.project;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the project notification rules of the users by user name. */
@Index(name = ProjectNotificationRulesIndex.INDEX_NAME)
public class ProjectNotificationRulesIndex extends SerializationBasedValueIndexBase<ProjectNotificationRules>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-notification-rules";

	/** Constructor. */
	public ProjectNotificationRulesIndex(IStore store) {
		super(store);
	}
}
