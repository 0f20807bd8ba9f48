package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.CommitCluster.CommitInfo;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The meta data of the exported ABAP elements, read from the <code>object</code> elements of
 * <code>object_meta_data.xml</code> with the attributes <code>type</code>, <code>name</code>, <code>user</code>
 * (last changer), <code>changed</code> (yyyyMMddHHmmss in the system's time zone), <code>message</code> and
 * <code>rfc</code> (ABAP boolean).
 */
public class ObjectMetaData {

	/** Format of the change times. */
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	/** One exported element. */
	private static class ObjectChange {

		/** The element. */
		private final UniqueAbapElementName element;

		/** Author and message. */
		private final CommitInfo commitInfo;

		/** The change time. */
		private final Instant changeTime;

		/** Constructor. */
		private ObjectChange(UniqueAbapElementName element, CommitInfo commitInfo, Instant changeTime) {
			this.element = element;
			this.commitInfo = commitInfo;
			this.changeTime = changeTime;
		}
	}

	/** The changes, in document order. */
	private final List<ObjectChange> changes = new ArrayList<>();

	/** The RFC enablement of the elements. */
	private final Map<UniqueAbapElementName, Boolean> rfcEnabled = new HashMap<>();

	/** Maximum time in seconds between changes of one commit. */
	private final int maxCommitGapSeconds;

	/**
	 * Reads the meta data. Elements without changer are attributed to the generic user, without change time to the
	 * export's to-time; change times not after the last commit are moved just behind it.
	 */
	public ObjectMetaData(String objectMetaDataXml, String genericUserName, Instant toTime, Instant lastCommitTime,
			TimeZone timeZone, int maxCommitGapSeconds) throws GitBridgeException {
		this.maxCommitGapSeconds = maxCommitGapSeconds;
		for (Map<String, String> record : AbapGitImporterUtils.readXmlRecords(objectMetaDataXml, "object")) {
			UniqueAbapElementName element = new UniqueAbapElementName(record.get("name"),
					EAbapObjectType.valueOf(record.get("type")));
			String user = StringUtils.defaultIfNullOrEmpty(record.get("user"), genericUserName);
			String message = StringUtils.defaultIfNullOrEmpty(record.get("message"), "Changes by " + user);
			Instant changeTime = toTime;
			if (!StringUtils.isEmpty(record.get("changed"))) {
				changeTime = LocalDateTime.parse(record.get("changed"), TIME_FORMAT).atZone(timeZone.toZoneId())
						.toInstant();
			}
			if (!changeTime.isAfter(lastCommitTime)) {
				changeTime = lastCommitTime.plusMillis(1);
			}
			changes.add(new ObjectChange(element, new CommitInfo(user, message), changeTime));
			rfcEnabled.put(element,
					AbapUtils.toBoolean(StringUtils.defaultIfNullOrEmpty(record.get("rfc"), " ").charAt(0)));
		}
	}

	/**
	 * Groups the changes into commits: in time order, a change joins the latest commit with the same author and
	 * message if at most the maximum gap lies between them.
	 */
	public SortedSet<CommitCluster> buildCommitClusters() {
		List<ObjectChange> sorted = new ArrayList<>(changes);
		sorted.sort(Comparator.comparing(change -> change.changeTime));
		Map<CommitInfo, CommitCluster> openClusters = new HashMap<>();
		List<CommitCluster> clusters = new ArrayList<>();
		for (ObjectChange change : sorted) {
			CommitCluster cluster = openClusters.get(change.commitInfo);
			if (cluster != null && !change.changeTime
					.isAfter(cluster.getCommitTime().plusSeconds(maxCommitGapSeconds))) {
				cluster.addElement(change.element, change.changeTime);
				continue;
			}
			cluster = new CommitCluster(change.commitInfo, change.element, change.changeTime);
			openClusters.put(change.commitInfo, cluster);
			clusters.add(cluster);
		}
		return new TreeSet<>(clusters);
	}

	/** Returns whether the element is RFC enabled. */
	public boolean isRfcEnabled(UniqueAbapElementName element) throws GitBridgeException {
		Boolean enabled = rfcEnabled.get(element);
		if (enabled == null) {
			throw new GitBridgeException("No meta data for " + element);
		}
		return enabled;
	}
}
