/*
 * Exposes a project's baselines over REST under p/{project}/baselines, hidden from the API docs,
 * as entries in the project's BaselineIndex keyed by baseline name. Each method gets the index
 * through getIndex, which opens it anew on every call, so no index state is held between requests.
 * Reads need VIEW permission, while create, update and delete need EDIT_BASELINES. Unknown names
 * are reported as BadRequestException (HTTP 400), not as not-found.
 */
package com.melnevo.service.findings;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.PairList;

/** Service for managing baselines. */
@Path("p/{project}/baselines")
@Hidden
public class LegacyBaselineService extends ApiBase {

	/** Returns list of all available baselines. */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Object getAllBaselines(@QueryParam("detail") @DefaultValue("false") boolean detail)
			throws StorageException {
		// The pairs are name to BaselineInfo, so detail=true returns the full info objects and the
		// default returns only the names, in the same order.
		PairList<String, BaselineInfo> allBaselines = getIndex().getAllEntries();
		if (detail) {
			return allBaselines.extractSecondList();
		}
		return allBaselines.extractFirstList();
	}

	/** Returns a single baseline identified by its name. */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{baseline}")
	@GET
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Object getBaseline(@PathParam("baseline") String baselineName, @QueryParam("exists") boolean exists)
			throws StorageException {
		// Null here means no baseline is stored under that name.
		BaselineInfo baseline = getIndex().getValue(baselineName);
		// With exists=true the call only answers true or false, so a missing baseline gives false
		// rather than the exception below.
		if (exists) {
			return baseline != null;
		}
		// Reached only without exists, where a missing baseline is a client error.
		if (baseline == null) {
			throw new BadRequestException("Resource for " + baselineName + " doesn't exist.");
		}
		return baseline;
	}

	/** Creates or updates the given baseline. */
	@RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	@Path("{baseline}")
	@PUT
	@Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Response createOrUpdateBaseline(@RequestBody BaselineInfo newBaselineInfo)
			throws StorageException {
		// The key is taken from the body's name; this method does not read the {baseline} path
		// segment, so a body named "b" sent to path "a" is stored under "b".
		getIndex().setValue(newBaselineInfo.getName(), newBaselineInfo);
		return SolmeRioServiceBase.createSuccessResult().convertToResponse();
	}

	/** Removes the given baseline */
	@RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	@Path("{baseline}")
	@DELETE
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Response deleteBaseline(@PathParam("baseline") String baseline) throws StorageException {
		// Looking the entry up first turns an unknown name into a 400 instead of a silent no-op
		// removal.
		BaselineInfo currentBaseline = getIndex().getValue(baseline);
		if (currentBaseline == null) {
			throw new BadRequestException("Element doesn't exist: " + baseline);
		}

		// Removal uses the name stored in the found entry, which was found by looking up the path
		// name.
		getIndex().removeValue(currentBaseline.getName());
		return SolmeRioServiceBase.createSuccessResult().convertToResponse();
	}

	/** Opens the baseline index for the currently set project. */
	protected ValueIndexBase<BaselineInfo> getIndex() throws StorageException {
		// Every caller re-opens the index here, so each request reads the latest revision of the
		// current project.
		return openProjectIndex(BaselineIndex.class, /* read latest rev */ null);
	}

}
