/*
 * Drives the instance comparison endpoints through a Jersey application handler with basic
 * authentication. Each scheduled job is taken from the durable list of externally scheduled jobs
 * in the maintenance progress index and its trigger is run directly. The stored comparison's
 * status and owner are then checked. A second test checks that requests for a foreign or unknown
 * snapshot leave both indexes unchanged.
 */
package com.melnevo.service.admin.instance_comparison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputation;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationIndex;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationTrigger;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreation;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationOptions;

import java.util.List;

import org.glassfish.jersey.server.ApplicationHandler;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.LoginServiceTest;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Tests the instance comparison API, run by Jersey, and the comparison job that it schedules. */
class InstanceComparisonServiceTest {

	/**
	 * A comparison of a local snapshot is stored for the user and its job scheduled; the job, run as the worker runs
	 * it, marks the comparison as failed when the remote instance cannot be reached.
	 */
	@Test
	void comparisonJobFailsForUnreachableRemoteInstance() throws Exception {
		StorageLayer storageLayer = LoginServiceTest.createStorage(new User("admin", "Ad", "Min", "", null));
		// Stores the access key that the basic authentication header below is checked against.
		storageLayer.openGlobalIndex(AccessKeyIndex.class).setValue("admin", "key");
		ApplicationHandler handler = LoginServiceTest.createApplication(storageLayer);
		String auth = LoginServiceTest.basicAuth("admin", "key");
		// The response entity of the snapshot request is the new snapshot's id, which the
		// comparison request then refers to.
		String snapshotId = (String) LoginServiceTest.send(handler, "POST", "api/instance-comparison/snapshots",
				"end-timestamp=1000", "Authorization", auth).getEntity();
		// The remote URL points at port 1, which the test expects to be unreachable, so the job
		// cannot load the remote snapshot.
		String comparisonId = (String) LoginServiceTest.send(handler, "POST", "api/instance-comparison/comparisons",
				"local-snapshot-id=" + snapshotId + "&remote-snapshot-id=r&remote-url=http://localhost:1/",
				"Authorization", auth).getEntity();

		// getAllAndClear drains the list, so each scheduled job is read once.
		List<JobDescriptor> jobs = IndexUtils.openProgressIndex("##maintenance##", storageLayer)
				.<JobDescriptor> createDistributedDurableList("externallyScheduledJobs", storageLayer.getMessageBroker())
				.getAllAndClear();
		// The comparison job is expected second in the drained list. The entry before it is never
		// run here.
		assertEquals(InstanceComparisonComputationTrigger.class.getName(), jobs.get(1).getTriggerName());
		PrivilegedTriggerBase trigger = PrivilegedTriggerBase.createTrigger(jobs.get(1).getTriggerName());
		trigger.init(jobs.get(1), storageLayer, new NoOpLogger(), null, null, null, null, null);
		// The job throws on the unreachable remote instance, but the failure status is still
		// written, as the reads below check.
		assertThrows(SolmeRioException.class, trigger::execute);
		InstanceComparisonComputation comparison = storageLayer.openGlobalIndex(InstanceComparisonComputationIndex.class)
				.getValue(comparisonId);
		assertEquals(EInstanceComparisonStatus.FAILURE, comparison.getStatus());
		// The owner recorded in the options is the authenticated user; the request gave no user
		// name.
		assertEquals("admin", comparison.getOptions().getUsername());
	}

	/**
	 * A comparison of another user's snapshot or of a missing snapshot is refused; no comparison is stored and the
	 * other user's snapshot stays unlinked.
	 */
	@Test
	void refusesComparisonOfForeignOrMissingSnapshot() throws Exception {
		StorageLayer storageLayer = LoginServiceTest.createStorage(new User("admin", "Ad", "Min", "", null));
		storageLayer.openGlobalIndex(AccessKeyIndex.class).setValue("admin", "key");
		InstanceComparisonSnapshotCreationIndex snapshots = storageLayer
				.openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
		// Seeds a snapshot whose options name "bob" as owner, while requests come from "admin".
		snapshots.setValue("bobs", new InstanceComparisonSnapshotCreation("bobs",
				new InstanceComparisonSnapshotCreationOptions("bob", List.of(), null, null, 1000L), "other"));
		ApplicationHandler handler = LoginServiceTest.createApplication(storageLayer);
		// The responses are not checked. Only the stored state after both requests counts. Neither
		// request gives a remote snapshot id.
		for (String snapshotId : new String[] { "bobs", "missing" }) {
			LoginServiceTest.send(handler, "POST", "api/instance-comparison/comparisons", "local-snapshot-id="
					+ snapshotId + "&remote-url=http://localhost:1/", "Authorization",
					LoginServiceTest.basicAuth("admin", "key"));
		}
		// Neither request may store a comparison.
		assertTrue(storageLayer.openGlobalIndex(InstanceComparisonComputationIndex.class).getAllKeys().isEmpty());
		// The foreign snapshot must not be linked to any comparison id.
		assertTrue(snapshots.getValue("bobs").getAssociatedComparisonComputationIds().isEmpty());
	}
}
