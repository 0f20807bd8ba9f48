/*
 * Serves a findings churn badge as SVG without login, built only from three counts given as query
 * parameters: added, in changed code, and removed. Both endpoints produce the same output, since
 * the png path calls the SVG method and also returns SVG.
 */
package com.melnevo.service.findings.badge;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.error.InternalServiceException;

/**
 * Service for creating a static badge.
 */
@Path("api/badges/findings")
public class StaticFindingBadgeService extends ApiBase {

	/**
	 * Shared as summary and description of both operations; the png one appends a note on backward
	 * compatibility.
	 */
	private static final String BADGE_DESCRIPTION = "Returns a static findings churn badge as SVG";

	/**
	 * Returns the static findings churn badge based on the given simple data.
	 */
	@GET
	@Path("static")
	@Produces("image/svg+xml")
	@RequiresNoLogin
	@Operation(summary = BADGE_DESCRIPTION, description = BADGE_DESCRIPTION, tags = {
			"Findings", "Badge"
	})
	public String getStaticBadge(@QueryParam("added") int addedFindings,
			@QueryParam("changed") int inChangedCodeFindings,
			@QueryParam("removed") int removedFindings) {
		try {
			// The int parameters bind to 0 when a query parameter is absent, so a bare request
			// renders a badge with all counts at zero.
			return new FindingBadgeCreator(addedFindings, inChangedCodeFindings, removedFindings, false).createBadge();
		} catch (InternalServiceException e) {
			// Wrapping the checked service exception in InternalServerErrorException makes JAX-RS
			// answer with HTTP 500.
			throw new InternalServerErrorException("Error creating findings badge.", e);
		}
	}

	/**
	 * Returns the static findings churn badge as PNG. Kept only for
	 * backward-compatibility with existing badges. Returns SVG anyway.
	 */
	@GET
	@Path("static/png")
	@Produces("image/svg+xml")
	@Deprecated
	@RequiresNoLogin
	@Operation(summary = BADGE_DESCRIPTION, description = BADGE_DESCRIPTION + ". Provided for backward compatibility.", tags = {
			"Findings", "Badge"
	})
	public String getStaticBadgeAsPng(@QueryParam("added") int addedFindings,
			@QueryParam("changed") int inChangedCodeFindings,
			@QueryParam("removed") int removedFindings) {
		// Delegating keeps old png links returning exactly the same SVG as the static endpoint.
		return getStaticBadge(addedFindings, inChangedCodeFindings, removedFindings);
	}

}
