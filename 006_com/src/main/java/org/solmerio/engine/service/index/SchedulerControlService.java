/*
 * Passes a command named in the request target to the scheduler. The caller must have
 * administrative access; the target is then parsed into an ESchedulerCommand, and a valid command
 * is sent through the message broker before a success result is returned. Invalid commands are
 * rejected before anything is sent.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Service that allows to control the scheduler.
 * 
 */
@ASolmeRioService(id = "scheduler/", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Allows to control the scheduler")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Allows to pass a command to the scheduler. The command is appended "
		+ "to the URL and should be one of the values from ESchedulerCommand. Note that using this service may "
		+ "harm the stability and data integrity of your instance.", returnValue = "the string 'success'")
public class SchedulerControlService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {

		// we need the permission to access administrative services since most commands can be used to harm system
		// health
		getPermissions().checkAccessAdministrativeServices();

		// Matching ignores letter case, so a target that differs from a constant's name only in
		// case resolves to that constant; a target matching no constant yields null.
		ESchedulerCommand command = EnumUtils.valueOfIgnoreCase(ESchedulerCommand.class, query.getTarget());
		if (command == null) {
			// The not-found error echoes the raw target so the caller can see which command was
			// rejected.
			throw new ServiceNotFoundException("Unsupported command: " + query.getTarget());
		}

		// The command goes out through the message broker rather than through a direct call on a
		// scheduler object.
		SchedulerCommunicator.sendSchedulerCommand(getServiceInfo().getMessageBroker(), command);
		// Success is returned once the send call returns without throwing; nothing here waits for
		// the scheduler to act on the command.
		return createSuccessResult();
	}

}
