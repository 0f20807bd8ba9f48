/*
 * Stops the running instance on request, or asks for a restart by exiting with a dedicated code.
 * The process method checks administrative access first and chooses the exit code from the restart
 * parameter. It then logs that code, hands it to ShutdownManager and returns a success result.
 */
package com.melnevo.service.admin;

import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service to shutdown a Melnevo instance.
 */
@ASolmeRioService(id = "shutdown", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows to shut down or restart a running Melnevo instance. Use with care.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MelnevoShutdownService.RESTART_PARAMETER, description = "If this is true, a restart instead of a shutdown will be issued.")
public class MelnevoShutdownService extends SolmeRioServiceBase {

	/** The name of the parameter to control whether Melnevo should restart. */
	public static final String RESTART_PARAMETER = "restart";

	/** Our exit code we use to restart Melnevo. */
	private static final int RESTART_EXIT_CODE = 42;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// This check runs before anything else, so a caller without administrative access never
		// reaches the shutdown call.
		getPermissions().checkAccessAdministrativeServices();

		// 0 is a plain shutdown. With restart=true the code becomes RESTART_EXIT_CODE, which is
		// 42.
		int exitCode = 0;
		if (query.getBooleanParameter(RESTART_PARAMETER)) {
			exitCode = RESTART_EXIT_CODE;
		}

		getLogger().warn("User requested shutdown of instance with exit code " + exitCode);
		ShutdownManager.getInstance().shutdown(exitCode);
		return createSuccessResult();
	}
}
