/*
 * A global index, named through the @Index annotation, that stores support requests as values of
 * the serialization-based base class; each stored record holds a problem description and a user
 * agent string, both public fields mapped to JSON properties of the same names.
 */
package com.melnevo.core.support;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Stores support requests for later retrieval.
 */
@Index(name = SupportRequestIndex.INDEX_NAME)
public class SupportRequestIndex extends SerializationBasedValueIndexBase<SupportRequestIndex.SupportRequestData>
		implements IGlobalIndex {

	public static final String INDEX_NAME = "support-requests";

	/** Constructor. */
	public SupportRequestIndex(IStore store) {
		// Only hands the store to the base class; this class keeps no state of its own.
		super(store);
	}

	/** A single support request. */
	@ExportToJavaScript
	public static class SupportRequestData implements Serializable {

		/**
		 * Fixed version for Java serialization of stored records; changing it makes records
		 * serialized earlier fail to deserialize.
		 */
		private static final long serialVersionUID = 1L;

		/** The support request. */
		@JsonProperty("problemDescription")
		public String problemDescription;

		/** The user agent string. */
		@JsonProperty("userAgent")
		public String userAgent;
	}

}
