package org.solmerio.engine.index.resource;

import java.io.Serializable;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the contents of external reports (e.g. coverage reports) by uniform path of the report. */
@Index(name = ReportContentIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ReportContentIndex extends SerializationBasedValueIndexBase<ReportContentIndex.ReportContent>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "report-content";

	/** Constructor. */
	public ReportContentIndex(IStore store) {
		super(store);
	}

	/** The content of a report with its format, the partition it was uploaded to and the upload time. */
	public static class ReportContent implements Serializable {

		/** Version of this class for serialization. */
		private static final long serialVersionUID = 1;

		/** The format. */
		private final EReportFormat format;

		/** The content. */
		private final String content;

		/** The partition. */
		private final String partition;

		/** The upload time. */
		private final long timestamp;

		/** Creates the report content. */
		public ReportContent(EReportFormat format, String content, String partition, long timestamp) {
			this.format = format;
			this.content = content;
			this.partition = partition;
			this.timestamp = timestamp;
		}

		/** Returns the format. */
		public EReportFormat getFormat() {
			return format;
		}

		/** Returns the content. */
		public String getContent() {
			return content;
		}

		/** Returns the partition. */
		public String getPartition() {
			return partition;
		}

		/** Returns the upload time. */
		public long getTimestamp() {
			return timestamp;
		}
	}
}
