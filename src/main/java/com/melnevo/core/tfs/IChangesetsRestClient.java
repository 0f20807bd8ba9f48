package com.melnevo.core.tfs;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/** Retrofit client for the changesets of the TFVC REST API of a TFS/Azure DevOps project collection. */
public interface IChangesetsRestClient {

	/** Returns the work items associated with the given changeset. */
	@GET("_apis/tfvc/changesets/{id}/workItems?api-version=4.1")
	Call<AssociatedWorkItems> getAssociatedWorkItems(@Path("id") int changesetId);

	/** The response listing the work items of a changeset. Filled by deserialization. */
	class AssociatedWorkItems {

		/** The number of work items. */
		private int count;

		/** The work items. */
		private List<AssociatedWorkItem> value = new ArrayList<>();

		/** Returns the work items. */
		public List<AssociatedWorkItem> getAssociatedWorkItems() {
			return value;
		}
	}

	/** A work item associated with a changeset. */
	class AssociatedWorkItem {

		/** The id of the work item. */
		private int id;

		/** The title of the work item. */
		private String title;

		/** The type of the work item (e.g. Bug). */
		private String workItemType;

		/** The state of the work item. */
		private String state;

		/** @see #id */
		public int getId() {
			return id;
		}

		/** @see #title */
		public String getTitle() {
			return title;
		}

		/** Returns the id of the work item, by which it is referenced. */
		@Override
		public String toString() {
			return String.valueOf(id);
		}
	}
}
