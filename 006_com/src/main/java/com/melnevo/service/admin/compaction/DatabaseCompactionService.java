/*
 * Handles an admin request for a full database compaction. After an administrative permission
 * check, it confirms that the raw storage system offers a compaction capability. If it does, it
 * schedules a maintenance job that runs DatabaseCompactionTrigger rather than compacting inline,
 * then reports success. The capability is looked up again when that job executes.
 */
package com.melnevo.service.admin.compaction;

import java.util.Optional;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ICompactionCapability;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Allows running a full compaction on the database.
 */
@ASolmeRioService(id = "database-compaction", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Allows running a full compaction on the database. WARNING: This is likely a very "
		+ "expensive operation.")
public class DatabaseCompactionService extends SolmeRioServiceBase {
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before anything else, so a caller without administrative access gets no further
		// than this check.
		getPermissions().checkAccessAdministrativeServices();

		IStorageSystemProvider rootStorageSystem = getServiceInfo().getStorageLayer().getRawStorageSystemProvider();
		Optional<ICompactionCapability> capability = rootStorageSystem.getCapability(ICompactionCapability.class);
		// A storage system without the capability is reported as a bad request, and in that case
		// no job is queued.
		if (!capability.isPresent()) {
			throw new BadRequestException("The storage system in use does not support compaction.");
		}

		// Success here only means the job was queued; compaction happens later when the scheduler
		// runs the trigger. The job description records the requesting user's name.
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getStorageLayer(),
				new JobDescriptor("##maintenance##", DatabaseCompactionTrigger.class, null, null,
						"Scheduled through the database compaction service by the user '" + getUser().getUsername()
								+ "'."));
		return createSuccessResult();
	}
}
