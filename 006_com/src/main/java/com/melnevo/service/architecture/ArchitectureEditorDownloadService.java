/*
 * Serves a REST endpoint that turns architecture data posted as a form field into a downloadable
 * XML attachment. The posted string is deserialized up front, so bad input fails before any
 * response is built. The XML itself is produced inside a StreamingOutput and written as UTF-8 when
 * the response body is sent. The download name is the architecture's name plus a fixed extension.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureEditorUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Download an {@link ArchitectureDefinition} as XML.
 */
@Path("api/projects/{project}/architectures")
public class ArchitectureEditorDownloadService extends ApiBase {

	/**
	 * Extension appended to the download file name; an architecture named "core" is offered as
	 * "core.architecture".
	 */
	public static final String ARCHITECTURE_FILE_FORMAT = "architecture";

	@POST
	@Path("/download")
	@Operation(summary = "Download architecture",
			description = "Download the architecture definition as XML.",
			tags = "Architecture")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response download(
			@Parameter(description = "The architecture data.") @FormParam("architectureData") String architectureData)
			throws SolmeRioException {
		// Parsing happens outside the stream, so a SolmeRioException from malformed data is thrown
		// from download itself rather than mid-response.
		ArchitectureDefinition architecture = ArchitectureEditorUtils.deserializeArchitectureDefinition(architectureData, getLogger());

		StreamingOutput streamingOutput = output -> {
			// UTF-8 is named explicitly so the bytes do not depend on the platform's default
			// charset.
			PrintWriter writer = new PrintWriter(
					new BufferedWriter(new OutputStreamWriter(output, Charset.forName("UTF-8"))));
			writer.print(ArchitectureEditorUtils
					.architectureDefinitionToXML(architecture, (ISolmeRioLogger) getLogger(), info.getProjectId()));
			// The BufferedWriter holds text until flushed, so without this the body could stay
			// empty; the writer is flushed but never closed.
			writer.flush();
		};

		// The attachment disposition asks the client to save the XML under the given name instead
		// of displaying it.
		return Response.ok(streamingOutput, "application/xml")
				.header("Content-Disposition", "attachment; filename = "
						+ architecture.getName() + "." + ARCHITECTURE_FILE_FORMAT)
				.build();
	}
}
