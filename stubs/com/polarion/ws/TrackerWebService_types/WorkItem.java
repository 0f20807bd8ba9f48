/*
 * Stand-in for the generated types of Polarion's tracker web service (package
 * com.polarion.ws.TrackerWebService_types), which no Maven Central artifact serves. Only the members
 * that the project calls are declared; they are plain data holders.
 */
package com.polarion.ws.TrackerWebService_types;

import java.util.Calendar;

/** A Polarion work item with the fields the project reads. */
public class WorkItem {

	/** The id of the work item. */
	private final String id;

	/** The title of the work item. */
	private final String title;

	/** The id of the author. */
	private final String author;

	/** The description of the work item. */
	private final String description;

	/** The creation time. */
	private final Calendar created;

	/** The time of the last update. */
	private final Calendar updated;

	/** The status of the work item. */
	private final EnumOptionId status;

	/** The resolution of the work item, null while unresolved. */
	private final EnumOptionId resolution;

	/** The type of the work item. */
	private final EnumOptionId type;

	/** The links to other work items. */
	private final LinkedWorkItem[] linkedWorkItems;

	/** The values of the custom fields. */
	private final Custom[] customFields;

	/** Constructor. */
	public WorkItem(String id, String title, String author, String description, Calendar created, Calendar updated,
			EnumOptionId status, EnumOptionId resolution, EnumOptionId type, LinkedWorkItem[] linkedWorkItems,
			Custom[] customFields) {
		this.id = id;
		this.title = title;
		this.author = author;
		this.description = description;
		this.created = created;
		this.updated = updated;
		this.status = status;
		this.resolution = resolution;
		this.type = type;
		this.linkedWorkItems = linkedWorkItems;
		this.customFields = customFields;
	}

	/** Returns the id of the work item. */
	public String getId() {
		return id;
	}

	/** Returns the title of the work item. */
	public String getTitle() {
		return title;
	}

	/** Returns the id of the author. */
	public String getAuthor() {
		return author;
	}

	/** Returns the description of the work item. */
	public String getDescription() {
		return description;
	}

	/** Returns the creation time. */
	public Calendar getCreated() {
		return created;
	}

	/** Returns the time of the last update. */
	public Calendar getUpdated() {
		return updated;
	}

	/** Returns the status of the work item. */
	public EnumOptionId getStatus() {
		return status;
	}

	/** Returns the resolution of the work item, null while unresolved. */
	public EnumOptionId getResolution() {
		return resolution;
	}

	/** Returns the type of the work item. */
	public EnumOptionId getType() {
		return type;
	}

	/** Returns the links to other work items. */
	public LinkedWorkItem[] getLinkedWorkItems() {
		return linkedWorkItems;
	}

	/** Returns the values of the custom fields. */
	public Custom[] getCustomFields() {
		return customFields;
	}
}
