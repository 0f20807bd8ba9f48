/*
 * Adds charset=utf-8 to the Content-Type of responses that have a media type but no charset
 * parameter yet.
 */
package org.solmerio.engine.service.api.filter.response;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

/** Filter for setting the charset to 'utf-8' if not charset was set already. */
@Provider
public class CharsetResponseFilter implements ContainerResponseFilter {

	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) {
		MediaType responseMediaType = response.getMediaType();
		// A response without a media type is left without a Content-Type header.
		if (responseMediaType == null) {
			return;
		}
		// An explicit charset is kept whatever its value.
		if (responseMediaType.getParameters().containsKey(MediaType.CHARSET_PARAMETER)) {
			return;
		}
		// For example, text/html becomes text/html;charset=utf-8; putSingle replaces any
		// Content-Type values already present.
		response.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, responseMediaType.withCharset("utf-8"));
	}
}
