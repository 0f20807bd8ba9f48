package com.melnevo.index.issues.rtc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.ListMap;

/** A work item of Rational Team Concert (RTC) as read from its reportable REST interface. */
public class WorkItem {

	/** The visible ID (a number). */
	private final String id;

	/** The RTC-internal item ID. */
	private final String itemId;

	/** The summary. */
	private final String summary;

	/** The description. */
	private final String description;

	/** The name of the creator. */
	private final String creator;

	/** The name of the owner. */
	private final String owner;

	/** The name of the state. */
	private final String state;

	/** Whether the work item is resolved. */
	private final boolean resolved;

	/** The creation time in milliseconds. */
	private final long created;

	/** The time of the last modification in milliseconds. */
	private final long modified;

	/** The URL of the work item. */
	private final String url;

	/** The name of the work item type. */
	private final String typeName;

	/** The visible ID of the parent, or null. */
	private final String parentId;

	/** The values of the imported custom attributes by attribute ID. */
	private final Map<String, String> customAttributes;

	/** The internal IDs of the linked work items by link type. */
	private final ListMap<String, String> links;

	/** Constructor. */
	public WorkItem(String id, String itemId, String summary, String description, String creator, String owner,
			String state, boolean resolved, long created, long modified, String url, String typeName, String parentId,
			Map<String, String> customAttributes, ListMap<String, String> links) {
		this.id = id;
		this.itemId = itemId;
		this.summary = summary;
		this.description = description;
		this.creator = creator;
		this.owner = owner;
		this.state = state;
		this.resolved = resolved;
		this.created = created;
		this.modified = modified;
		this.url = url;
		this.typeName = typeName;
		this.parentId = parentId;
		this.customAttributes = new LinkedHashMap<>(customAttributes);
		this.links = links;
	}

	/** Returns the visible ID. */
	public String getId() {
		return id;
	}

	/** Returns the RTC-internal item ID. */
	public String getItemId() {
		return itemId;
	}

	/** Returns the summary. */
	public String getSummary() {
		return summary;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the name of the creator. */
	public String getCreator() {
		return creator;
	}

	/** Returns the name of the owner. */
	public String getOwner() {
		return owner;
	}

	/** Returns the name of the state. */
	public String getState() {
		return state;
	}

	/** Returns whether the work item is resolved. */
	public boolean isResolved() {
		return resolved;
	}

	/** Returns the creation time in milliseconds. */
	public long getCreated() {
		return created;
	}

	/** Returns the time of the last modification in milliseconds. */
	public long getModified() {
		return modified;
	}

	/** Returns the URL of the work item. */
	public String getUrl() {
		return url;
	}

	/** Returns the name of the work item type. */
	public String getTypeName() {
		return typeName;
	}

	/** Returns the visible ID of the parent, or null. */
	public String getParentId() {
		return parentId;
	}

	/** Returns the values of the imported custom attributes by attribute ID. */
	public Map<String, String> getCustomAttributes() {
		return customAttributes;
	}

	/** Returns the link types of the work item. */
	public List<String> getLinkTypes() {
		return List.copyOf(links.getKeys());
	}

	/** Returns the internal IDs of the work items linked with the given type. */
	public List<String> getLinkedItemIds(String linkType) {
		return links.getCollection(linkType);
	}
}
