/*
 * Serves the health-check endpoint by running the selected ESystemHealthCheck constants and
 * building a text report. The check names from the request are resolved first, and any unknown
 * name rejects the request before a check runs. Each result adds one line and may raise the worst
 * status seen. That worst status, with its ordinal as a return code, forms the leading summary
 * line.
 */
package com.melnevo.service.system.health;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Check system health.
 */
@Path("api/health-check")
public class SystemHealthCheckService extends ApiBase implements SystemHealthCheckServiceApi {

	@Override
	public String getHealthStatus(List<String> checkParameters, boolean criticalOnly)
			throws ServiceException, StorageException {

		StringBuilder resultBuilder = new StringBuilder();
		List<ESystemHealthCheck> checks = determineChecks(checkParameters);
		// Severity is compared by ordinal, so the declaration order of EHealthCheckStatus serves
		// as its ranking.
		EHealthCheckStatus worst = EHealthCheckStatus.OK;
		for (ESystemHealthCheck check : checks) {
			Pair<EHealthCheckStatus, String> result = check.performCheck(getServiceInfo());
			EHealthCheckStatus status = result.getFirst();

			// Skipped results neither print nor affect the worst status. The summary reads OK when
			// nothing critical occurred.
			if (criticalOnly && status.ordinal() < EHealthCheckStatus.CRITICAL.ordinal()) {
				continue; // skip non-critical results
			}

			resultBuilder.append(check + " " + status + " - " + result.getSecond() + "\n");
			if (status.ordinal() > worst.ordinal()) {
				worst = status;
			}
		}
		// For example, a WARNING as the worst status gives "RC: " followed by the ordinal of
		// WARNING.
		String summary = "Status summary: " + worst + " (RC: " + worst.ordinal() + ")\n";
		return summary + resultBuilder.toString();
	}

	private static List<ESystemHealthCheck> determineChecks(List<String> checkParameters)
			throws BadRequestException {
		// A null or empty parameter list selects every check, in declaration order.
		if (checkParameters == null || checkParameters.size() == 0) {
			return Arrays.asList(ESystemHealthCheck.values());
		}

		List<ESystemHealthCheck> checks = new ArrayList<>();
		for (String parameter : checkParameters) {
			// Names match case-insensitively, and duplicates are kept, so a repeated name runs
			// that check twice.
			ESystemHealthCheck check = EnumUtils.valueOfIgnoreCase(ESystemHealthCheck.class, parameter);
			if (check == null) {
				throw new BadRequestException("Unknown check name: " + parameter);
			}
			checks.add(check);
		}
		return checks;
	}

}
